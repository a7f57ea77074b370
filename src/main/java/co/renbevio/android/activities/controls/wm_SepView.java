/*
 * A themed separator view. It fills its whole area with a background colour and, unless turned
 * off, draws a thin horizontal line across its vertical middle. Both colours are read from the
 * theme on every draw, so a theme switch shows at the next redraw. The two setters store their
 * value and invalidate, so the change gets drawn.
 */
package co.renbevio.android.activities.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.sync.DisplayUtils;

import app.theme.ThemeManager;

public class wm_SepView extends View {

    public final Paint linePaint;
    public final Paint bgPaint;
    public int bgColor;
    public boolean showLine = true;

    public wm_SepView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(0.5F, true));
        linePaint.setStyle(Paint.Style.STROKE);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A bgColor of 0 means the theme background is used, so a fully transparent colour (0)
        // cannot be chosen through set_bgcolor.
        if (bgColor == 0) {
            final int inival = ThemeManager.getInstance().defaultTheme.getBackgroundColor();
            bgPaint.setColor(inival);
        } else {
            bgPaint.setColor(bgColor);
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        if (showLine) {
            final int lineColor = ThemeManager.getInstance().defaultTheme.separatorColor();
            linePaint.setColor(lineColor);
            // The line runs the full width at half the height; for example, a height of 11 px puts
            // it at y = 5.5.
            canvas.drawLine(0, ((float) getHeight()) / 2f, getWidth(), ((float) getHeight()) / 2f, linePaint);
        }
    }

    public void set_bgcolor(int color) {
        bgColor = color;
        invalidate();
    }

    public void set_draw_line(boolean draw_line) {
        showLine = draw_line;
        invalidate();
    }
}

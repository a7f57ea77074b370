/*
 * Base for inline chips that replace a run of text. The framework's getSize and draw go through
 * measure and drawContent, which subclasses supply. A hidden span gets zero width and draws
 * nothing. The selected and readOnly flags change how subclasses pad and colour their drawing.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public abstract class ChipSpan extends ReplacementSpan {

    public boolean selected = false;
    public boolean readOnly = false;
    public boolean pinned = false;
    public boolean hidden = false;

    public abstract int measure(Paint.FontMetricsInt fm);
    public abstract String getText();

    /**
     * The default draws nothing, so a subclass that keeps it only takes up space.
     */
    public void drawContent(Canvas canvas, float x, int bottom, Paint paint) {
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (hidden) {
            return;
        }

        drawContent(canvas, x, bottom, paint);
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Zero width collapses a hidden chip out of the line, and measure is not called, so fm
        // keeps its values.
        if (hidden) {
            return 0;
        }

        return measure(fm);
    }
}

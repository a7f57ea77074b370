/*
 * Draws a link block as a rounded chip with its URL centred and ellipsized. measure gives only the
 * width and leaves the font metrics untouched, so the line height comes from the surrounding text.
 * drawContent places a box with displaySize height and intrinsicSize width. It fills and outlines
 * the box in theme colours, then draws the URL with a paint built once per span.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import app.sync.AppUtils;
import app.sync.ReadingSettings;

import app.theme.ThemeManager;

import markdown.LinkBlock;
import markdown.MarkdownParser2;

public final class LabelSpan extends ChipSpan {

    /**
     * Built on first draw with a size from fontStyle that then stays fixed; its colour is set
     * again on every draw.
     */
    public TextPaint textPaint = null;

    public final LinkBlock model;

    public LabelSpan(LinkBlock model) {
        this.model = model;
    }

    @Override
    public final int measure(Paint.FontMetricsInt fm) {
        // fm is not touched, so this chip does not change the line's ascent or descent.
        return model.displaySize.getWidth();
    }

    @Override
    public final String getText() {
        return model.toMarkdown();
    }

    @Override
    public final void drawContent(Canvas canvas, float x, int bottom, Paint paint) {
        canvas.save();
        // Selected gives 1 scaled unit when flagged and -2 otherwise, which drops the box 2 units
        // below bottom; unselected takes the heading or default padding for fontStyle less 2
        // units, e.g. padding 10 with 2 units as 4 gives 6.
        int defaultPadding = this.selected ? (model.flagged ? AppUtils.dpToPx(1, true) : -AppUtils.dpToPx(2, true)) : (model.fontStyle == 1 ? MarkdownParser2.getInstance().heading1Padding - AppUtils.dpToPx(2, true) : (model.fontStyle == 2 ? MarkdownParser2.getInstance().heading2Padding - AppUtils.dpToPx(2, true) : (model.fontStyle == 3 ? MarkdownParser2.getInstance().heading3Padding - AppUtils.dpToPx(2, true) : (model.fontStyle >= 4 ? MarkdownParser2.getInstance().heading4Padding - AppUtils.dpToPx(2, true) : MarkdownParser2.getInstance().defaultPadding - AppUtils.dpToPx(2, true)))));

        // Height comes from displaySize, width from intrinsicSize, offset 4 scaled units right of x.
        Rect box = new Rect(Math.round(x + AppUtils.dpToPx(4, true)), bottom - defaultPadding - model.displaySize.getHeight(), Math.round(x + AppUtils.dpToPx(4, true)) + model.intrinsicSize.getWidth(), bottom - defaultPadding);
        // Corner radius of 6 scaled units, used by both the fill and the 1-unit outline.
        float labelRadius = AppUtils.dpToPx(6, true);
        RectF rect = new RectF(box);
        // fill
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeManager.getInstance().defaultTheme.inputBackgroundColor());
        canvas.drawRoundRect(rect, labelRadius, labelRadius, paint);
        // stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtils.dpToPx(1, true));
        paint.setColor(ThemeManager.getInstance().defaultTheme.outlineColor());
        canvas.drawRoundRect(rect, labelRadius, labelRadius, paint);

        if (textPaint == null) {
            this.textPaint = new TextPaint();

            if (model.fontStyle == 1) {
                this.textPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading1Size, true));
            } else if (model.fontStyle == 2) {
                this.textPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading2Size, true));
            } else if (model.fontStyle == 3) {
                this.textPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().heading3Size, true));
            } else {
                this.textPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().bodySize, true));
            }

            this.textPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        // The colour is applied on every draw, so a change to readOnly shows even though the paint
        // is cached.
        if (readOnly) {
            this.textPaint.setColor(ThemeManager.getInstance().defaultTheme.accentSoftColor());
        } else {
            this.textPaint.setColor(switch (ThemeManager.getInstance().defaultTheme.themeMode) {
                case 0 -> Color.rgb(214, 214, 214);
                default -> Color.rgb(48, 48, 48);
            });
        }

        // The URL is cut to intrinsicSize width, the same as the box width, with no inner margin.
        String text = (String) TextUtils.ellipsize(model.url, this.textPaint, model.intrinsicSize.getWidth(), TextUtils.TruncateAt.END);
        // The baseline is the rect's middle minus (descent + ascent) / 2, e.g. ascent -20 and
        // descent 6 put it 7 below the middle.
        canvas.drawText(text, rect.left + rect.width() / 2, rect.top + rect.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.restore();
    }
}

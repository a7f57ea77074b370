/*
 * Draws an AI thinking block inline as a chip of displaySize, split by a horizontal line through
 * its middle. The upper half holds the label, ellipsized, with a comments icon at its right; the
 * lower half holds the description as a title. measure reserves the full height above the baseline
 * and nothing below. Drawing is skipped when the span is hidden or the model is still thinking.
 * The two text paints are built on first use and then reused.
 */
package app.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import app.sync.AppUtils;
import app.sync.ReadingSettings;

import app.theme.ThemeManager;

import markdown.AiThinkingBlock;
import markdown.MarkdownParser2;

public final class AttachmentSpan extends ChipSpan {

    /**
     * Both paints are created on the first draw that needs them and reused after that, so their
     * size and colour stay as the theme and settings were at that moment.
     */
    public TextPaint titlePaint = null;
    public TextPaint labelPaint = null;

    public final AiThinkingBlock model;

    public AttachmentSpan(AiThinkingBlock model) {
        this.model = model;
    }

    /**
     * A null label counts as empty, so this is true only for a label with at least one character.
     */
    public final boolean hasLabel() {
        return !TextUtils.isEmpty(model.label == null ? "" : model.label);
    }

    /**
     * Returns the model's textHeight as is.
     */
    public final int getFlag() {
        return model.textHeight;
    }

    /**
     * The chip rises displaySize height above the baseline with no descent, e.g. a 300x48 size
     * gives ascent -48 and width 300; fm may be null when only the width is wanted.
     */
    @Override
    public final int measure(Paint.FontMetricsInt fm) {
        if (fm != null) {
            fm.ascent = fm.top = -model.displaySize.getHeight();
            fm.descent = fm.bottom = 0;
        }

        return model.displaySize.getWidth();
    }

    @Override
    public final String getText() {
        return model.toMarkdown();
    }

    @Override
    public final void drawContent(Canvas canvas, float x, int bottom, Paint paint) {
        // Repeats the check ChipSpan.draw makes, so a direct call to drawContent also draws
        // nothing when hidden.
        if (hidden) {
            return;
        }

        // A thinking model draws nothing, though measure still reserves its space in the line.
        if (model.thinking) {
            return;
        }

        // canvas.save() keeps only clip and matrix; the caller's paint style, colour and stroke
        // width are put back by hand after the line is drawn.
        canvas.save();

        // A selected chip sits on the line bottom; otherwise it is lifted by the parser's
        // defaultPadding.
        int defaultPadding = selected ? 0 : MarkdownParser2.getInstance().defaultPadding;

        // attachments style
        float linePadding = AppUtils.dpToPx(1, true);
        float iconPadding = AppUtils.dpToPx(5, true);

        // Height and width both come from displaySize, matching what measure reports.
        Rect box = new Rect(Math.round(x), bottom - defaultPadding - model.displaySize.getHeight(), Math.round(x) + model.displaySize.getWidth(), bottom - defaultPadding);
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        float oldStrokeWidth = paint.getStrokeWidth();
        paint.setColor(ThemeManager.getInstance().defaultTheme.cardColor());

        // line
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(linePadding);
        // The line runs through the box's vertical middle, which divides the label half above from
        // the title half below.
        canvas.drawLine(box.left, box.centerY(), box.right, box.centerY(), paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStrokeWidth);

        if (hasLabel()) {
            if (labelPaint == null) {
                labelPaint = new TextPaint();
                labelPaint.setTextSize(AppUtils.dpToPx(ReadingSettings.getInstance().bodySize, true));
                labelPaint.setColor(ThemeManager.getInstance().defaultTheme.dimmedColor());
                labelPaint.setTypeface(ReadingSettings.getInstance().regularTypeface);
            }

            // The icon is decoded from resources on every draw that has a label; its width sets
            // how far the label may reach.
            Bitmap icon = BitmapFactory.decodeResource(wm_Application.instance.getResources(), ThemeManager.getInstance().commentsIconRes);
            // The label box is the upper half, and its right edge is the smaller of 90% of the
            // width and the point that leaves room for the icon plus padding: width 300 at left 0,
            // icon 40, padding 10 gives min(270, 250) = 250.
            Rect labelBox = new Rect(box.left, box.top, Math.toIntExact(Math.round(Math.min(box.left + box.width() * 0.9, box.left + box.width() - icon.getWidth() - iconPadding))), box.centerY());
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            // The label is cut to the label box width, with an ellipsis at the end.
            String text = (String) TextUtils.ellipsize(model.label == null ? "" : model.label, labelPaint, labelBox.width(), TextUtils.TruncateAt.END);

            // label
            canvas.drawText(text, labelBox.left, labelBox.top + (labelBox.height() - textHeight) / 2 - fm.ascent, labelPaint);

            // icon
            canvas.drawBitmap(icon, box.left + box.width() - icon.getWidth() - iconPadding, box.top + (labelBox.height() - icon.getHeight()) / 2.0F, null);
        }

        // title
        if (!TextUtils.isEmpty(model.description == null ? "" : model.description)) {
            // The title paint uses 16 scaled units and the theme's list item colour, both fixed
            // once it is created.
            if (titlePaint == null) {
                this.titlePaint = new TextPaint();
                this.titlePaint.setTextSize(AppUtils.dpToPx(16, true));
                this.titlePaint.setColor(ThemeManager.getInstance().defaultTheme.listItemColor());
            }

            Paint.FontMetrics fm = titlePaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            // The title may use the full box width less the icon padding.
            String t = (String) TextUtils.ellipsize(model.description != null ? model.description : "", titlePaint, box.width() - iconPadding, TextUtils.TruncateAt.END);

            // The baseline centres the title in the lower half: centerY 24, half height 24,
            // textHeight 20 and fm.top -16 give 24 + 2 + 16 = 42.
            canvas.drawText(t, box.left, box.centerY() + (box.height() / 2.0F - textHeight) / 2 - fm.top, titlePaint);
        }

        // Pairs with the save above and restores clip and matrix only.
        canvas.restore();
    }
}

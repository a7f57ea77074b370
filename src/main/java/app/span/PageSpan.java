/*
 * A chip for a chat block that reserves displaySize height above the baseline but draws nothing,
 * since it keeps ChipSpan's empty drawContent. Accessors pass through the block's label, streaming
 * flag and alt.
 */
package app.span;

import android.graphics.Paint;

import markdown.AiChatBlock;

public final class PageSpan extends ChipSpan {

    public final AiChatBlock source;

    public PageSpan(AiChatBlock source) {
        this.source = source;
    }

    @Override
    public final int measure(Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Chip rises displaySize height above the baseline with nothing below it, so the line grows
            // upward only.
            fm.ascent = fm.top = -source.displaySize.getHeight();
            fm.descent = fm.bottom = 0;
        }

        return source.displaySize.getWidth();
    }

    @Override
    public final String getText() {
        return source.toMarkdown();
    }

    public final String getName() {
        // A null label comes back as an empty string.
        return source.label != null ? source.label : "";
    }

    public final boolean isLoaded() {
        // Returns the block's streaming flag as is.
        return source.streaming;
    }

    public final String getKey() {
        return source.alt;
    }
}

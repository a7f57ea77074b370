/*
 * For the range from start to start plus the text length, re-sets every ChipSpan found with its
 * current bounds and SPAN_EXCLUSIVE_EXCLUSIVE flags. Text inserted later at either edge of a chip
 * is then not absorbed into it. Both mode branches run identical code.
 */
package app.editor.ui;

import android.text.Editable;
import android.text.Spanned;

import app.span.ChipSpan;
import app.sync.DisplayUtils;

import java.util.ArrayList;

public final class SpanReapplyTask implements Runnable {
    public final int mode;
    public final Editable editable;
    public final int start;
    public final String text;

    public SpanReapplyTask(Editable editable, int start, String text, int mode) {
        this.mode = mode;
        this.editable = editable;
        this.start = start;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // Example: start 10 with text "abc" queries the range 10 to 13.
                int spanEnd = this.start + this.text.length();
                ArrayList<ChipSpan> spans = DisplayUtils.getSpans(this.editable, this.start, spanEnd, ChipSpan.class);
                if (!spans.isEmpty()) {
                    for (ChipSpan span : spans) {
                        int s = this.editable.getSpanStart(span);
                        int e = this.editable.getSpanEnd(span);
                        // getSpanStart and getSpanEnd return -1 for a span no longer attached to
                        // the editable, so such spans are skipped rather than re-set.
                        if (s >= 0 && e >= 0) {
                            // Calling setSpan on a span already attached updates it in place; the
                            // bounds stay the same and only the flags change.
                            this.editable.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            default -> {
                int spanEnd = this.start + this.text.length();
                ArrayList<ChipSpan> spans = DisplayUtils.getSpans(this.editable, this.start, spanEnd, ChipSpan.class);
                if (!spans.isEmpty()) {
                    for (ChipSpan span : spans) {
                        int s = this.editable.getSpanStart(span);
                        int e = this.editable.getSpanEnd(span);
                        if (s >= 0 && e >= 0) {
                            this.editable.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Reserves a leading margin for a list item without drawing anything. On its first call,
 * getLeadingMargin works out a first-line and a following-line margin from level, markerType and
 * fallbackMargin, then caches both behind the resolved flag and returns one of them on every later
 * call. measureNumber sizes numbered markers in units of MarkdownParser2.digitHeight.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.UpdateLayout;

import app.sync.DisplayUtils;
import markdown.MarkdownParser2;

public final class NumberMarginSpan implements LeadingMarginSpan, UpdateLayout {

    public int firstLineMargin = 0;

    public int restMargin = 0;

    public final String text;

    /**
     * Once true, getLeadingMargin returns the cached margins. Nothing in this class sets it back
     * to false.
     */
    public boolean resolved = false;


    public final int fallbackMargin;

    public final int markerType;

    public final int level;

    public boolean numbered;

    public NumberMarginSpan(String text, int level, int markerType, int fallbackMargin, boolean numbered) {
        this.text = text;
        this.level = level;
        this.markerType = markerType;
        this.numbered = numbered;
        this.fallbackMargin = fallbackMargin;
    }

    /**
     * Example with D = dpToPx(20) and h = digitHeight at level 1: for "7", the first line gets D +
     * h and later lines get D + h + 3h = D + 4h. For "12", the first line gets D and later lines
     * get D + 4h.
     */
    public static int measureNumber(int level, String str, boolean firstLine) {
        int ih = (level * DisplayUtils.dpToPx(20.0f, true)) + MarkdownParser2.digitHeight;
        if (str.length() >= 2) {
            ih -= MarkdownParser2.digitHeight;
        }
        if (firstLine) {
            return ih;
        }
        return ih + ((str.length() + 2) * MarkdownParser2.digitHeight);
    }


    /**
     * Draws nothing; the span only takes up width.
     */
    @Override
    public final void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        int indent;
        // Margins are computed once and then cached
        if (!this.resolved) {
            int level = this.level;
            if (level >= 0) {
                int markerType = this.markerType;
                // A markerType of -100 gives a plain indent of 40dp per level on tablets or 20dp
                // on phones, plus 20dp, shared by every line. For example, level 2 on a phone
                // gives 60dp in pixels.
                if (markerType == -100) {
                    if (DisplayUtils.isTablet()) {
                        indent = DisplayUtils.dpToPx(40.0f, true) * level;
                    } else {
                        indent = DisplayUtils.dpToPx(20.0f, true) * level;
                    }
                    this.restMargin = DisplayUtils.dpToPx(20.0f, true) + indent;
                    this.firstLineMargin = this.restMargin;
                    this.resolved = true;
                } else if (markerType >= 0) {
                    String valueOf = String.valueOf(markerType);
                    this.firstLineMargin = measureNumber(level, valueOf, true);
                    this.restMargin = measureNumber(level, valueOf, false);
                    this.resolved = true;
                }
            }
            // A negative level, or a markerType below 0 other than -100, comes here. Because the
            // result is cached, only a first call that asks for the first line can use the
            // fallback.
            if (!this.resolved) {
                int fallback = this.fallbackMargin;
                if (fallback > 0 && first) {
                    this.firstLineMargin = fallback;
                    this.restMargin = 0;
                    this.resolved = true;
                }
            }
            // If nothing else applied, both margins are cached as zero.
            if (!this.resolved) {
                this.firstLineMargin = 0;
                this.restMargin = 0;
                this.resolved = true;
            }
        }
        return first ? this.firstLineMargin : this.restMargin;
    }
}

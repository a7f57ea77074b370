/*
 * Tags text with a colour in a final field; it adds no drawing of its own.
 */
package app.span;

import android.text.style.UpdateAppearance;

public final class HighlightSpan implements UpdateAppearance {

    public final int color;

    public HighlightSpan(int color) {
        this.color = color;
    }
}

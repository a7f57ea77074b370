/*
 * A foreground colour span as its own type, handing the colour straight to ForegroundColorSpan.
 */
package app.span;

import android.text.style.ForegroundColorSpan;

public final class ColorSpan extends ForegroundColorSpan {

    public ColorSpan(int color) {
        super(color);
    }
}

/*
 * A replacement span that takes zero width and draws nothing, so the text it covers vanishes from
 * the layout. Both methods are final, so subclasses can add interfaces but cannot change this.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class EmptyReplacementSpan extends ReplacementSpan {

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return 0;
    }
}

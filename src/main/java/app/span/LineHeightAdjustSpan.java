/*
 * A zero-width span that also sets the font metrics of the lines it covers: ascent and top become
 * defaultPadding with no sign change, and descent and bottom become 0, whatever the text.
 */
package app.span;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;
import android.text.style.UpdateLayout;

import markdown.MarkdownParser2;

public final class LineHeightAdjustSpan extends EmptyReplacementSpan implements LineHeightSpan, UpdateLayout {

    @Override
    public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        fm.ascent = fm.top = MarkdownParser2.getInstance().defaultPadding;
        fm.descent = fm.bottom = 0;
    }
}

/*
 * Sizes a link as a single-line text chip whose width follows the measured URL text. The escaped
 * URL becomes the alt and the escaped title and subtitle form the target. render picks a text
 * style, narrows the screen width by reservedWidth or the list indent, then clamps the measured
 * width into range.
 */
package markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.wm_Application;

import app.sync.ReadingSettings;
import app.sync.DisplayUtils;

public final class LinkBlock extends ImageRef {

    public String url;
    public String title;
    public String subtitle;
    public int reservedWidth;
    public int fontStyle;
    public boolean flagged;
    public int styleOverride;

    @Override
    public final void render() {
        TextSpan textSpan;
        // styleOverride wins. fontStyle 1 to 3 take a heading size only when it differs from the
        // body size. 4 differs from the default span only in its fifth constructor flag.
        if (styleOverride > 0) {
            textSpan = new TextSpan(0, 0, null, false, true, false, false, styleOverride, false);
        } else if (fontStyle == 1) {
            textSpan = new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading1Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading1Size : 0, false);
        } else if (fontStyle == 2) {
            textSpan = new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading2Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading2Size : 0, false);
        } else if (fontStyle == 3) {
            textSpan = new TextSpan(0, 0, null, false, true, false, false, ReadingSettings.getInstance().heading3Size != ReadingSettings.getInstance().bodySize ? ReadingSettings.getInstance().heading3Size : 0, false);
        } else if (fontStyle == 4) {
            textSpan = new TextSpan(0, 0, null, false, true, false, false, 0, false);
        } else {
            textSpan = new TextSpan(0, 0, null, false, false, false, false, 0, false);
        }
        int parentWidth = Math.min(UNSET_VALUE, wm_Application.getScreenWidth());
        // reservedWidth is used in preference to the list indent; only one of them is subtracted.
        if (reservedWidth > 0) {
            parentWidth = Math.min(parentWidth, parentWidth - reservedWidth);
        } else if (MarkdownParser2.getInstance().listIndent > 0) {
            parentWidth = Math.min(parentWidth, parentWidth - MarkdownParser2.getInstance().listIndent);
        }
        // A null url is measured as an empty string.
        AttributedString as = new AttributedString(url != null ? url : "");
        int spanLen = as.text.length();
        textSpan.start = 0;
        textSpan.length = spanLen;
        as.addSpan(textSpan);
        int computedWidth = DisplayUtils.measureWidth(as.getSpannable(true)) + DisplayUtils.dpToPx(20.0F, true);
        // Width is the measured text plus 20dp, capped at the available width less 24dp and never
        // under 20dp. For example, 300px of text with 20dp = 55px in a 1080px width gives 355.
        int w2 = Math.max(Math.min(computedWidth, parentWidth - DisplayUtils.dpToPx(24.0F, true)), DisplayUtils.dpToPx(20.0F, true));
        int h2 = DisplayUtils.measureHeight(as.getSpannable(true)) + DisplayUtils.dpToPx(4.0F, true);
        intrinsicSize = new Size(w2, h2);
        // displaySize adds 8dp of width on top of the intrinsic size.
        displaySize = new Size(w2 + DisplayUtils.dpToPx(8.0F, true), h2);
    }

    @Override
    public final String getAlt() {
        // An empty or null url gives an empty alt instead of being escaped.
        return !TextUtils.isEmpty(url) ? DisplayUtils.escape(url) : "";
    }

    @Override
    public final String getPrefix() {
        return "lnk";
    }

    @Override
    public final String getTarget() {
        // Always has two "?" separators, even when title and subtitle are empty. Both are
        // escaped.
        StringBuilder sb = new StringBuilder("?");
        if (!TextUtils.isEmpty(title)) {
            sb.append(DisplayUtils.escape(title));
        }
        sb.append("?");
        if (!TextUtils.isEmpty(subtitle)) {
            sb.append(DisplayUtils.escape(subtitle));
        }
        return sb.toString();
    }

    public LinkBlock(String url) {
        super(url);
    }
}

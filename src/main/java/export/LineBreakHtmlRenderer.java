/*
 * Rich-mode renderer that emits a bare fragment: documentStart and documentEnd are empty, header
 * starts and empty or newline-only blocks become <br/>, and onLink writes nothing.
 */
package export;

import android.text.TextUtils;

public final class LineBreakHtmlRenderer extends SizedHtmlRenderer {
    @Override // export.Exporter
    public final void startBlock(String name, String diagram) {
        if (TextUtils.isEmpty(name) || "\n".equals(name)) {
            this.html.append("<br/>");
        }
    }

    @Override // export.SizedHtmlRenderer, export.HtmlRenderer, export.Exporter
    public final void onHeaderStart(String name) {
        this.html.append("<br/>");
    }

    /**
     * Overrides SizedHtmlRenderer so no paragraph opens here, leaving <br/> as the only separator.
     */
    @Override // export.SizedHtmlRenderer, export.HtmlRenderer, export.Exporter
    public final void onLink(String title, boolean name, boolean image, boolean description) {
    }

    @Override // export.HtmlRenderer
    public final String documentStart() {
        return "";
    }

    @Override // export.HtmlRenderer
    public final String documentEnd() {
        return "";
    }
}

package export;

import android.webkit.WebView;

import androidx.browser.trusted.DispatchRunnable;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Iterator;

import app.sync.TaskRunner;

public abstract class WebViewHtmlRenderer extends HtmlRenderer {
    public final WebView webView;

    /**
     * A width of 0 makes WebHeightCallback render at once with height 0 and skip the height
     * measurement.
     */
    public int contentWidth() {
        return 0;
    }

    public abstract void renderPage(WebView webView, int i);

    public WebViewHtmlRenderer(WebView webView) {
        this.webView = webView;
    }

    @Override // export.Exporter
    public final boolean isTracked() {
        return false;
    }

    @Override // export.HtmlRenderer
    public final void onHtmlComplete(final String contentHtml) {
        // The page is loaded into webView on the "main" runner, whichever thread save() ran on.
        // Its client (DispatchWebViewClient kind 4) starts renderPage once the page has loaded.
        TaskRunner.execute("main", new DispatchRunnable(25, this, contentHtml));
    }

    public String processText(String text) {
        return text;
    }

    // Deletes the temporary image copies, reports the result and unregisters this renderer
    public final void finish(final String textContent) {
        // Delete results are ignored. The list is cleared afterwards so that a later call does not
        // delete the files again.
        Iterator it = this.tempFiles.iterator();
        while (it.hasNext()) {
            Object f = it.next();
            ((File) f).delete();
        }
        this.tempFiles.clear();
        FileSavedListener fileSavedListener = this.listener;
        if (fileSavedListener != null) {
            // Null content is reported as a failed save.
            if (textContent != null) {
                fileSavedListener.onFileSaved(textContent, true);
            } else {
                fileSavedListener.onFileSaved(null, false);
            }
        }
        Reference owner = this.owner;
        // The registry is held by reference. Removal is skipped once it has been cleared.
        if (owner != null && owner.get() != null) {
            ((RenderRegistry) this.owner.get()).pending.remove(this);
        }
    }
}

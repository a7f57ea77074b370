/*
 * Runs one of two rendering steps chosen by mode. Mode 0 sleeps 300 ms on whatever thread runs it,
 * then posts a mode 1 copy with the same owner, web view and height to the "main" runner. Any
 * other mode calls renderPage on owner.host, which must be a WebViewHtmlRenderer or the cast
 * throws ClassCastException.
 */
package export;

import android.os.SystemClock;
import android.webkit.WebView;

import app.sync.TaskRunner;
import app.webview.DispatchWebViewClient;

public final class RenderStepRunnable implements Runnable {
    public final int mode;
    public final DispatchWebViewClient owner;
    public final WebView webView;
    public final int height;

    public RenderStepRunnable(DispatchWebViewClient owner, WebView webView, int height, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.webView = webView;
        this.height = height;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Gives the web view time to lay out before rendering on the main thread
                SystemClock.sleep(300L);
                TaskRunner.execute("main", new RenderStepRunnable(this.owner, this.webView, this.height, 1));
                return;
            default:
                ((WebViewHtmlRenderer) this.owner.host).renderPage(this.webView, this.height);
                return;
        }
    }
}

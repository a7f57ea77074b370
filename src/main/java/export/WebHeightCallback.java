/*
 * Handles evaluateJavascript results to size the web view to its content before rendering. Mode 0
 * ignores its value: if the renderer in owner.host reports a positive contentWidth it asks the
 * page for document.body.scrollHeight with a mode 1 callback, otherwise it renders at height 0.
 * Mode 1 sets the renderer's web view to contentWidth by the measured height and passes a mode 0
 * RenderStepRunnable to TaskRunner with a null runner name.
 */
package export;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.sync.TaskRunner;
import app.webview.DispatchWebViewClient;

public final class WebHeightCallback implements ValueCallback {
    public final int mode;
    public final DispatchWebViewClient owner;
    public final WebView webView;

    public WebHeightCallback(DispatchWebViewClient owner, WebView webView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.webView = webView;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        int mode = this.mode;
        WebView webView = this.webView;
        DispatchWebViewClient owner = this.owner;
        String str = (String) obj;
        switch (mode) {
            case 0: {
                WebViewHtmlRenderer renderer = (WebViewHtmlRenderer) owner.host;
                if (renderer.contentWidth() > 0) {
                    webView.evaluateJavascript("document.body.scrollHeight", new WebHeightCallback(owner, webView, 1));
                } else {
                    renderer.renderPage(webView, 0);
                }
                return;
            }
            default: {
                WebViewHtmlRenderer h = (WebViewHtmlRenderer) owner.host;
                WebView webView3 = h.webView;
                int height = 0;
                try {
                    height = Integer.parseInt(str);
                } catch (Exception e) {
                }
                // The rendered height is capped at 60000 pixels
                int height3 = Math.min(Math.max(height, webView.getContentHeight()), 60000);
                webView3.setLayoutParams(new FrameLayout.LayoutParams(h.contentWidth(), height3));
                webView3.layout(0, 0, h.contentWidth(), height3);
                TaskRunner.execute((String) null, new RenderStepRunnable(owner, webView, height3, 0));
                return;
            }
        }
    }
}

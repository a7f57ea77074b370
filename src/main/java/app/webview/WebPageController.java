package app.webview;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Manages the web pages an activity shows on top of each other, under one title bar. Page helpers
 * lock it while they change a page.
 */
public class WebPageController implements WebPageCallback {
    public final Activity activity;
    public final WebTitleBar titleBar;
    /**
     * Names the pages in the log lines written about them.
     */
    public final String pageInfo;
    /**
     * True while a page animates in or out; the animation listeners clear it when they end.
     */
    public boolean loading = false;
    /**
     * The pages in the order they were opened; the last one is shown.
     */
    public final ArrayList<WebPageHost> pages = new ArrayList<>();

    public WebPageController(Activity activity, WebTitleBar titleBar, String pageInfo) {
        this.activity = activity;
        this.titleBar = titleBar;
        this.pageInfo = pageInfo;
    }

    /**
     * Reloads the page shown. Nothing happens while no page is open.
     */
    @Override
    public void refreshPage() {
        if (!this.pages.isEmpty()) {
            this.pages.get(this.pages.size() - 1).getWebView().reload();
        }
    }

    /**
     * Takes the page off the stack and its WebView off the screen.
     */
    public void removeView(WebPageHost host) {
        this.pages.remove(host);
        WebView webView = host.getWebView();
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
    }
}

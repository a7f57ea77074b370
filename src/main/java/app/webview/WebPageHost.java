package app.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * The contract of a screen that hosts a web page: its WebView and progress bar. A page managed by
 * a WebPageController also gives the controller and its refresh and retry buttons; the defaults
 * are for screens that have none.
 */
public interface WebPageHost {
    /**
     * Main-thread handler the page helpers post their delayed steps to.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    WebView getWebView();

    ProgressBar getProgressBar();

    default String getUrl() {
        return getWebView().getUrl();
    }

    default void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    /**
     * The controller that stacks this page and is its callback; null when no controller manages
     * the page.
     */
    default WebPageController getController() {
        return null;
    }

    default View getRefreshButton() {
        return null;
    }

    default View getRetryButton() {
        return null;
    }

    /**
     * Whether the progress bar follows the page's loading progress; when false it stays hidden.
     */
    default boolean isProgressEnabled() {
        return true;
    }

    /**
     * Called when the animation that brought this page in has ended.
     */
    default void onAnimationFinished() {
    }
}

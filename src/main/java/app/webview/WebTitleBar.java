package app.webview;

import android.widget.TextView;

/**
 * The title bar above the pages of a WebPageController.
 */
public interface WebTitleBar {
    TextView getTitle();

    /**
     * Told the url of a page once it has been taken off the stack.
     */
    void onViewRemoved(String url);
}

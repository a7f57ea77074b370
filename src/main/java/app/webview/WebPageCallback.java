package app.webview;

/**
 * What a page's retry button asks of the page's controller.
 */
public interface WebPageCallback {
    void refreshPage();
}

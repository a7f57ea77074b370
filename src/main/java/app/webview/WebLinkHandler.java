package app.webview;

/**
 * Opens an http or https link that a payment page follows, instead of loading it in that page.
 */
public interface WebLinkHandler {
    void open(String url);
}

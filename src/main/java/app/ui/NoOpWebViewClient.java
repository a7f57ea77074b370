/*
 * A WebViewClient that overrides nothing and keeps every default behaviour.
 */
package app.ui;

import android.webkit.WebViewClient;

public final class NoOpWebViewClient extends WebViewClient {
}

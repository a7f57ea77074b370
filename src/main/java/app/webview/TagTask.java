package app.webview;

import android.view.View;

/**
 * The payment page that DispatchWebViewClient kind 0 serves: the AccountTextSupplier holding the
 * page's state, and the button that reloads the page.
 */
public final class TagTask {
    public final Object supplier;
    public final View refreshButton;

    public TagTask(AccountTextSupplier supplier, View refreshButton) {
        this.supplier = supplier;
        this.refreshButton = refreshButton;
    }

    public final View getRefreshButton() {
        return this.refreshButton;
    }
}

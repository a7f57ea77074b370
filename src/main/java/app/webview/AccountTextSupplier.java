package app.webview;

import android.app.Activity;

import app.paymonitor.BizLogger;
import app.paysession.LogSession;

/**
 * The state of one payment page served by DispatchWebViewClient kind 0. The client locks it, so
 * load, error and SSL callbacks change it one at a time. activity is null once the page is
 * detached.
 */
public final class AccountTextSupplier {
    public Activity activity;
    public final LogSession logSession;
    public final WebLinkHandler linkHandler;
    public boolean loaded = false;
    public boolean hasError = false;

    public AccountTextSupplier(Activity activity, LogSession logSession, WebLinkHandler linkHandler) {
        this.activity = activity;
        this.logSession = logSession;
        this.linkHandler = linkHandler;
    }

    /**
     * Marks that the page has loaded content.
     */
    public final void markLoaded() {
        this.loaded = true;
    }

    /**
     * Closes the page's screen. success tells whether the page ended with a result; "h5quit" ends
     * it without one.
     */
    public final void finishPage(boolean success) {
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    /**
     * A call the page sends through "alipayjsbridge://". The app serves no bridge functions: the
     * call is logged and gets no answer.
     */
    public final void handleBridgeCall(String call) {
        BizLogger.info(this.logSession, "biz", "bridge", call);
    }
}

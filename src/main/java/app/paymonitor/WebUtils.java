package app.paymonitor;

import android.app.Activity;
import android.content.Intent;

import java.net.URISyntaxException;

import app.paysession.LogSession;

/**
 * URL helpers for the payment pages.
 */
public final class WebUtils {
    /**
     * The url without its query and fragment, fit for a log line: "https://a/b?token=1" gives
     * "https://a/b".
     */
    public static String safeUrl(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    /**
     * Opens an "intent:" url as the intent it describes and returns true; any other url is left
     * to the caller (false). A failure to open is recorded in the session.
     */
    public static boolean handleUrl(Activity activity, String url, LogSession session) {
        if (url == null || !url.startsWith("intent:")) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (URISyntaxException | RuntimeException e) {
            if (session != null) {
                session.errorLogger.record("biz", e.getClass().getSimpleName(), ErrorLogger.stackTrace(e));
            }
        }
        return true;
    }
}

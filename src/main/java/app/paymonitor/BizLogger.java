package app.paymonitor;

import android.util.Log;

import app.paysession.LogSession;

/**
 * Logs the payment pages' load, error and SSL events as category|event|detail lines, tagged with
 * the page's session.
 */
public final class BizLogger {
    public static final String TAG = "PayBiz";

    public static void info(LogSession session, String category, String event, String detail) {
        Log.i(TAG, line(session != null ? session.name : null, category, event, detail));
    }

    public static void warn(LogSession session, String category, String event, String detail) {
        Log.w(TAG, line(session != null ? session.name : null, category, event, detail));
    }

    /**
     * page is what the page's controller holds about it; its text tags the line.
     */
    public static void logEvent(Object page, String category, String event, String detail) {
        Log.i(TAG, line(page != null ? String.valueOf(page) : null, category, event, detail));
    }

    public static String line(String session, String category, String event, String detail) {
        return session + "|" + category + "|" + event + "|" + detail;
    }
}

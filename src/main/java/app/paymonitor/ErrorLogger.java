/*
 * An instance prefixes each warning line with its session name, as session|category|name|detail;
 * the static helpers work without an instance.
 */
package app.paymonitor;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes failures of the payment pages to the log.
 */
public final class ErrorLogger {
    public static final String TAG = "PayError";

    public final String session;

    public ErrorLogger(String session) {
        this.session = session;
    }

    public final void record(String category, String name, String detail) {
        Log.w(TAG, this.session + "|" + category + "|" + name + "|" + detail);
    }

    /**
     * Turns the whole printed stack trace into one string, so it can be passed as the detail of a
     * record.
     */
    public static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}

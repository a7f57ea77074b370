package app.ui;

import android.app.Activity;
import android.webkit.ValueCallback;

import androidx.core.util.Consumer;

import org.json.JSONTokener;

/**
 * Receives the result of the table page's "'TEXT:' + JSON.stringify(get_table_data());" script.
 * evaluateJavascript hands the value over JSON-quoted; it is unquoted, the "TEXT:" mark is taken
 * off and the table JSON goes to the handler. A failed script, or one that gave anything else,
 * hands null on. Mode 0 serves the phone table screen (a TableToggleListener handler), mode 1 the
 * tablet one (a TableRequest handler).
 */
public final class ActionListener implements ValueCallback<String> {
    public final int mode;
    public final Activity activity;
    public final Object handler;

    public ActionListener(Activity activity, Object handler, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void onReceiveValue(String value) {
        // A screen that is already closing takes no result.
        if (activity.isFinishing()) {
            return;
        }
        String text = null;
        if (value != null) {
            try {
                Object unquoted = new JSONTokener(value).nextValue();
                if (unquoted instanceof String && ((String) unquoted).startsWith("TEXT:")) {
                    text = ((String) unquoted).substring(5);
                }
            } catch (Exception e) {
                text = null;
            }
        }
        Consumer<String> consumer = (Consumer<String>) handler;
        consumer.accept(text);
    }
}

package app.insets;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import app.holder.ApplicationHolder;
import app.settings.SettingsHandler;

/**
 * Holds weakly referenced application holders and hands each live one to an action.
 * getInstance() is a shared instance whose listener field the payment entry screen sets.
 */
public final class InsetsCallback {
    public static InsetsCallback instance;

    public final int kind;
    /**
     * WeakReference entries, each to an ApplicationHolder. Entries whose holder is gone are
     * dropped on the next dispatch.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public Object listener;

    public InsetsCallback(int kind) {
        this.kind = kind;
    }

    public static synchronized InsetsCallback getInstance() {
        if (instance == null) {
            instance = new InsetsCallback(0);
        }
        return instance;
    }

    public final void dispatch(SettingsHandler action) {
        for (Object entry : this.listeners) {
            Object holder = ((WeakReference) entry).get();
            if (holder == null) {
                this.listeners.remove(entry);
            } else {
                action.onSubscriptionState((ApplicationHolder) holder);
            }
        }
    }
}

package androidx.constraintlayout.core.state;

import app.sync.BooleanCallback;
import app.sync.SheetDatabase;

/**
 * Outcome of a server-side delete for one key, picked by mode.
 */
public final class ServerDeleteCallback implements BooleanCallback {
    public final String key;
    public final int mode;

    public ServerDeleteCallback(String key, int mode) {
        this.key = key;
        this.mode = mode;
    }

    @Override
    public void onResult(boolean success) {
        onRequestResult(success);
    }

    public void onRequestResult(boolean success) {
        if (!success) {
            return;
        }
        switch (mode) {
            case 1:
                // The attachment is gone on the server, so its local row goes too.
                SheetDatabase.getInstance().deleteAttachment(key);
                return;
            case 2: {
                // The AI conversation is gone on the server, so its local row goes too.
                SheetDatabase database = SheetDatabase.getInstance();
                database.lock.enter();
                database.query("DELETE FROM ai WHERE key = ?", new String[]{key});
                database.lock.leave();
                return;
            }
            default:
                return;
        }
    }
}

/*
 * Callback that, when an action completes, resets SyncManager's last sync time to 0 in every mode
 * except 1.
 */
package app.ui;

import app.sheet.ActionCallback;
import app.sync.SyncManager;

public final class ResetSyncTask implements ActionCallback {
    public final int mode;

    public ResetSyncTask(int i) {
        this.mode = i;
    }

    private final void noOp() {
    }

    @Override
    public final void onDone() {
        switch (this.mode) {
            case 0:
                SyncManager.getInstance().lastSyncTime = 0L;
                return;
            case 1:
                // Mode 1 leaves the last sync time untouched.
                break;
            default:
                SyncManager.getInstance().lastSyncTime = 0L;
                break;
        }
    }
}

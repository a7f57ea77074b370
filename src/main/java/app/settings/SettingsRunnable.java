/*
 * Runs one settings side effect, chosen by an action number and carrying a boolean flag, both
 * given at construction. Action 0, and any number outside 1 to 7, only marks the sync manager
 * dirty, and only when the flag is true. Actions 1 through 7 all store the flag as the session's
 * syncing state and then post a refresh event on the default EventBus.
 */
package app.settings;

import app.events.RefreshEvent;
import app.sync.SessionState;
import app.sync.SyncManager;

import co.renbevio.android.activities.settings.wm_InviteActivity;
import org.greenrobot.eventbus.EventBus;

public final class SettingsRunnable implements Runnable {
    public final int action;
    public final boolean enabled;

    public SettingsRunnable(boolean z, int v) {
        super();
        this.action = v;
        this.enabled = z;
    }

    @Override
    public final void run() {
        // With a false flag, action 0 and the default branch change nothing: this code sets the
        // dirty flag but never clears it.
        switch(this.action) {
            case 0: {
                int v = wm_InviteActivity.DEFAULT_CODE;
                if(this.enabled) {
                    SyncManager.getInstance().dirty = true;
                }

                return;
            }
            case 1: {
                // The state is written before the event is posted, so any subscriber handling the
                // refresh already sees the new syncing value.
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent0 = new RefreshEvent();
                refreshEvent0.refresh = true;
                EventBus.getDefault().post(refreshEvent0);
                return;
            }
            case 2: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent1 = new RefreshEvent();
                refreshEvent1.refresh = true;
                EventBus.getDefault().post(refreshEvent1);
                return;
            }
            case 3: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent2 = new RefreshEvent();
                refreshEvent2.refresh = true;
                EventBus.getDefault().post(refreshEvent2);
                return;
            }
            case 4: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent3 = new RefreshEvent();
                refreshEvent3.refresh = true;
                EventBus.getDefault().post(refreshEvent3);
                return;
            }
            case 5: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent4 = new RefreshEvent();
                refreshEvent4.refresh = true;
                EventBus.getDefault().post(refreshEvent4);
                return;
            }
            case 6: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent5 = new RefreshEvent();
                refreshEvent5.refresh = true;
                EventBus.getDefault().post(refreshEvent5);
                return;
            }
            case 7: {
                SessionState.getInstance().syncing = this.enabled;
                RefreshEvent refreshEvent6 = new RefreshEvent();
                refreshEvent6.refresh = true;
                EventBus.getDefault().post(refreshEvent6);
                return;
            }
            // Covers 8 and every other number, including negatives, with the same effect as action
            // 0.
            default: {
                if(this.enabled) {
                    SyncManager.getInstance().dirty = true;
                }
            }
        }
    }
}

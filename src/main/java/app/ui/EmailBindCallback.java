/*
 * Relays a login-service state result to the main thread. It wraps the code and flag in an
 * EmailBindResultTask that does the UI work. Action 0 produces task mode 0, and any other action
 * produces task mode 1.
 */
package app.ui;

import app.sync.StateListener;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_EmailBindActivity;

public final class EmailBindCallback implements StateListener {
    public final int action;
    public final wm_EmailBindActivity activity;

    public EmailBindCallback(wm_EmailBindActivity wm_emailbindactivity, int i) {
        this.action = i;
        this.activity = wm_emailbindactivity;
    }

    @Override
    public final void onStateChanged(int i, boolean z) {
        int mode = this.action;
        wm_EmailBindActivity wm_emailbindactivity = this.activity;
        switch (mode) {
            case 0:
                // The task constructor takes the flag before the code, so the arguments appear as
                // (z, i) and not in the listener's (i, z) order.
                TaskRunner.execute("main", new EmailBindResultTask(wm_emailbindactivity, z, i, 0));
                return;
            default:
                TaskRunner.execute("main", new EmailBindResultTask(wm_emailbindactivity, z, i, 1));
                return;
        }
    }
}

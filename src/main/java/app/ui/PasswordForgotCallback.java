/*
 * Forwards a state change to a VerificationRunnable handed to TaskRunner under the "main" key,
 * carrying the status code and success flag; mode 0 maps to runnable mode 0 and any other mode
 * maps to 1.
 */
package app.ui;

import app.sync.StateListener;
import app.sync.TaskRunner;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class PasswordForgotCallback implements StateListener {
    /**
     * Only 0 is distinguished; every other value takes the default branch.
     */
    public final int mode;
    public final wm_PasswordForgotActivity activity;

    public PasswordForgotCallback(wm_PasswordForgotActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onStateChanged(int statusCode, boolean success) {
        int mode = this.mode;
        wm_PasswordForgotActivity activity = this.activity;
        switch (mode) {
            case 0:
                TaskRunner.execute("main", new VerificationRunnable(activity, success, statusCode, 0));
                break;
            default:
                TaskRunner.execute("main", new VerificationRunnable(activity, success, statusCode, 1));
                break;
        }
    }
}

/*
 * Applies the result of a finished request to wm_PasswordForgotActivity, clearing its loading
 * state first in both modes. In mode 0, success clears the failure counters in SessionState and
 * swaps verificationView for the inflated password view, while status 400 counts a failure. Any
 * other mode disables the code button and shows a toast on success, and sets different helper
 * texts for 400 and 401.
 */
package app.ui;

import android.widget.Toast;

import app.sync.SessionState;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

import pro.renbevio.android.R;

public final class VerificationRunnable implements Runnable {
    public final int mode;
    public final wm_PasswordForgotActivity activity;
    public final boolean success;
    public final int statusCode;

    public VerificationRunnable(wm_PasswordForgotActivity activity, boolean success, int statusCode, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
        this.statusCode = statusCode;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int statusCode = this.statusCode;
        boolean success = this.success;
        wm_PasswordForgotActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.setLoading(false);
                if (success) {
                    SessionState sessionState = SessionState.getInstance();
                    sessionState.failureCount = 0;
                    sessionState.lastFailureTime = 0L;
                    // 8 is View.GONE; the verification view leaves the layout before the password
                    // view is inflated.
                    activity.verificationView.setVisibility(8);
                    try {
                        activity.verificationLayout = activity.passwordViewStub.inflate();
                        activity.setupPasswordView();
                        if (activity.getSupportActionBar() != null) {
                            activity.getSupportActionBar().setTitle(activity.getScreenTitle());
                        }
                    } catch (Exception e) {
                        // If inflating or setup throws, the stub is made visible (0 is
                        // View.VISIBLE) and the action bar title is left unchanged.
                        activity.passwordViewStub.setVisibility(0);
                    }
                } else if (statusCode == 400) {
                    SessionState sessionState = SessionState.getInstance();
                    sessionState.failureCount++;
                    // Records the wall-clock milliseconds of this failure; other non-success codes
                    // change neither the counters nor the helper text.
                    sessionState.lastFailureTime = System.currentTimeMillis();
                    activity.codeField.setHelperText(activity.getResources().getString(R.string.verification_error));
                }
                break;
            default:
                activity.setLoading(false);
                if (success) {
                    // The send button stays disabled for 60000 ms (60 s) until PasswordFocusTask
                    // mode 0 runs. Toast duration 0 is LENGTH_SHORT.
                    activity.getCodeButton.setEnabled(false);
                    activity.getCodeButton.postDelayed(new PasswordFocusTask(activity, 0), 60000L);
                    Toast.makeText(activity, activity.getResources().getString(R.string.send_tips), 0).show();
                } else if (statusCode == 400) {
                    // Failure codes other than 400 and 401 leave the helper text as it was and
                    // only clear the loading state.
                    activity.codeField.setHelperText(activity.getResources().getString(R.string.request_more_times));
                } else if (statusCode == 401) {
                    activity.codeField.setHelperText(activity.getResources().getString(R.string.email_used));
                }
                break;
        }
    }
}

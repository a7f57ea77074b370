/*
 * Applies the outcome of an email-bind request to the activity's views, and it is meant to run on
 * the main thread. Both modes first clear the loading state. Mode 0 handles the code-sending
 * result: on success it locks the get-code button for a minute. Codes 400 and 401 put a message
 * under the email field. Any other mode handles verification: on success it resets SessionState's
 * failure counters and swaps the email view for the password view. Code 400 counts one more
 * failure. Other error codes change nothing beyond the loading state.
 */
package app.ui;

import android.widget.Toast;

import co.renbevio.android.activities.wm_EmailBindActivity;

import app.sync.SessionState;

import pro.renbevio.android.R;

public final class EmailBindResultTask implements Runnable {
    public final int action;
    public final wm_EmailBindActivity activity;
    public final boolean success;
    public final int errorCode;

    public EmailBindResultTask(wm_EmailBindActivity wm_emailbindactivity, boolean z, int i, int i1) {
        this.action = i1;
        this.activity = wm_emailbindactivity;
        this.success = z;
        this.errorCode = i;
    }

    @Override
    public final void run() {
        int action = this.action;
        int errorCode = this.errorCode;
        boolean success = this.success;
        wm_EmailBindActivity wm_emailbindactivity = this.activity;
        switch (action) {
            case 0:
                wm_emailbindactivity.setLoading(false);
                if (success) {
                    wm_emailbindactivity.emailInputLayout.setHelperText((CharSequence) null);
                    wm_emailbindactivity.getCodeButton.setEnabled(false);
                    // Schedules ViewActionRunnable mode 1 on the button 60000 ms (one minute)
                    // later. The button stays disabled until then unless something else enables
                    // it.
                    wm_emailbindactivity.getCodeButton.postDelayed(new ViewActionRunnable(wm_emailbindactivity, 1), 60000L);
                    // Toast duration 0 is LENGTH_SHORT.
                    Toast.makeText(wm_emailbindactivity, R.string.send_tips, 0).show();
                    return;
                } else if (errorCode == 400) {
                    wm_emailbindactivity.emailInputLayout.setHelperText(wm_emailbindactivity.getString(R.string.request_more_times));
                    return;
                } else if (errorCode == 401) {
                    wm_emailbindactivity.emailInputLayout.setHelperText(wm_emailbindactivity.getString(R.string.email_used));
                    return;
                } else {
                    return;
                }
            default:
                wm_emailbindactivity.setLoading(false);
                if (success) {
                    SessionState sessionState = SessionState.getInstance();
                    sessionState.failureCount = 0;
                    sessionState.lastFailureTime = 0L;
                    // 8 is View.GONE, so the email section stops taking layout space.
                    wm_emailbindactivity.emailView.setVisibility(8);
                    try {
                        // ViewStub.inflate works only once because the stub removes itself from
                        // its parent. A second success would throw, and the catch then just makes
                        // the stub visible instead of rebuilding the password view.
                        wm_emailbindactivity.passwordView = wm_emailbindactivity.passwordStub.inflate();
                        wm_emailbindactivity.initPasswordView();
                        return;
                    } catch (Exception unused) {
                        wm_emailbindactivity.passwordStub.setVisibility(0);
                        return;
                    }
                } else if (errorCode == 400) {
                    SessionState sessionState = SessionState.getInstance();
                    // Each failed verification increments the shared counter and stamps the time,
                    // and a success resets both to zero. For example, three wrong codes in a row
                    // leave failureCount at 3.
                    sessionState.failureCount++;
                    sessionState.lastFailureTime = System.currentTimeMillis();
                    wm_emailbindactivity.codeInputLayout.setHelperText(wm_emailbindactivity.getString(R.string.verification_error));
                    return;
                } else {
                    return;
                }
        }
    }
}

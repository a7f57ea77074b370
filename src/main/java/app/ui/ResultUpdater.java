/*
 * Applies the outcome of an account request to the screen that started it, and is meant to run as
 * a Runnable. kind selects the screen: 0 for login, 1 for the password screen, and any other value
 * for the forgot-password screen. Each branch first clears the loading state. On success it either
 * continues the login through TaskRunner or returns token and user id to the caller with setResult
 * and finish. On failure it maps the code to a helper message, dialog or form reset.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.identity.IdentityProvider;
import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

import pro.renbevio.android.R;

public final class ResultUpdater implements Runnable {
    public final boolean success;
    public final ThemedActivity activity;
    public final String token;
    public final String userId;
    public final int kind;
    public final int code;
    public final boolean deviceOver;

    /**
     * This constructor always sets kind to 0. Its code and deviceOver parameters come in the
     * opposite order from the seven-argument constructor.
     */
    public ResultUpdater(wm_LoginActivity activity, boolean success, String token, String userId,
                         int code, boolean deviceOver) {
        this.activity = activity;
        this.success = success;
        this.token = token;
        this.userId = userId;
        this.code = code;
        this.deviceOver = deviceOver;
        this.kind = 0;
    }

    public ResultUpdater(ThemedActivity activity, boolean success, String token,
                         String userId, boolean deviceOver, int code, int kind) {
        this.activity = activity;
        this.success = success;
        this.token = token;
        this.userId = userId;
        this.deviceOver = deviceOver;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final wm_LoginActivity wm_loginActivity = (wm_LoginActivity) activity;
                wm_loginActivity.setLoading( false);
                if (success) {
                    IdentityProvider.getBackupProvider();
                    // On success the follow-up work is wrapped in an ActionRunnable2 of action 2 and
                    // handed to TaskRunner under the "main" key.
                    Runnable runnable = new ActionRunnable2((Object) wm_loginActivity, (Object) token, (Object) userId, 2);
                    TaskRunner.execute("main", runnable);
                } else {
                    // A 401 is shown under the email field and a 403 under the verification field.
                    // Every other failure goes to showLoginError, which receives the device limit
                    // flag.
                    if (code == 401) {
                        wm_loginActivity.emailLayout.setHelperText(wm_loginActivity.getResources()
                                .getString(R.string.email_error2));
                    } else if (code == 403) {
                        wm_loginActivity.verificationLayout.setHelperText(wm_loginActivity.getResources()
                                .getString(R.string.password_error4));
                    } else {
                        wm_loginActivity.showLoginError(deviceOver);
                    }
                }
                break;

            case 1:
                final wm_PasswordActivity wm_passwordActivity = (wm_PasswordActivity) activity;
                wm_passwordActivity.loadingView.setVisibility(View.INVISIBLE);
                if (success) {
                    Intent intent = new Intent(wm_passwordActivity, wm_LoginActivity.class);
                    intent.putExtra("succ", "1");
                    intent.putExtra("token", token);
                    intent.putExtra("user_id", userId);
                    // Each extra is a string, including the flags "succ" and "device_over" as "1"
                    // or "0". The receiver must read them with getStringExtra.
                    intent.putExtra("device_over", deviceOver ? "1" : "0");
                    wm_passwordActivity.setResult(Activity.RESULT_OK, intent);
                    wm_passwordActivity.finish();
                } else if (code == 403) {
                    wm_passwordActivity.verificationLayout.setHelperText(
                            wm_passwordActivity.getResources().getString(R.string.verification_expired));
                }
                break;

            default:
                final wm_PasswordForgotActivity wm_passwordForgotActivity = (wm_PasswordForgotActivity) activity;
                wm_passwordForgotActivity.setLoading( false);
                if (success) {
                    Intent intent;
                    // When the flow began at login, the result carries "succ", "token" and
                    // "user_id" but, unlike kind 1, no "device_over". Otherwise the result intent
                    // only names the password edit activity, which is not started here.
                    if (wm_passwordForgotActivity.isLogin) {
                        intent = new Intent(wm_passwordForgotActivity, wm_LoginActivity.class);
                        intent.putExtra("succ", "1");
                        intent.putExtra("token", token);
                        intent.putExtra("user_id", userId);
                    } else {
                        intent = new Intent(wm_passwordForgotActivity, wm_PasswordEditActivity.class);
                    }
                    wm_passwordForgotActivity.setResult(Activity.RESULT_OK, intent);
                    wm_passwordForgotActivity.finish();
                } else {
                    // When the device limit is reached, the dialog comes first, whatever the code.
                    // Its positive button goes through DialogClickListener2 action 3 and its
                    // negative button through DialogButtonClickListener 23.
                    if (deviceOver) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(wm_passwordForgotActivity, R.style.alert_dialog_theme);
                        builder.setMessage(R.string.device_over);
                        builder.setPositiveButton(R.string.device_over_mgr,
                                new DialogClickListener2(3, wm_passwordForgotActivity));
                        builder.setNegativeButton(R.string.cancel,
                                new DialogButtonClickListener(23));
                        builder.show();
                    } else if (code == 400) {
                        Toast.makeText(wm_passwordForgotActivity, wm_passwordForgotActivity
                                        .getResources().getString(R.string.verification_expired),
                                        Toast.LENGTH_SHORT)
                                .show();

                        wm_passwordForgotActivity.passwordField.setHelperText(null);
                        wm_passwordForgotActivity.verificationField.setHelperText(null);
                        // getEditText may return null, so each field is cleared only when it has
                        // an edit text.
                        if (wm_passwordForgotActivity.passwordField.getEditText() != null) {
                            wm_passwordForgotActivity.passwordField.getEditText().setText(null);
                        }
                        if (wm_passwordForgotActivity.verificationField.getEditText() != null) {
                            wm_passwordForgotActivity.verificationField.getEditText().setText(null);
                        }
                        wm_passwordForgotActivity.passwordViewStub.setVisibility(View.GONE);

                        if (wm_passwordForgotActivity.codeField.getEditText() != null) {
                            wm_passwordForgotActivity.codeField.getEditText().setText(null);
                        }
                        wm_passwordForgotActivity.codeField.setHelperText(null);
                        wm_passwordForgotActivity.verificationView.setVisibility(View.VISIBLE);


                        // The support action bar may be absent, so the title is reset to
                        // getScreenTitle only when it exists.
                        if (wm_passwordForgotActivity.getSupportActionBar() != null) {
                            wm_passwordForgotActivity.getSupportActionBar()
                                    .setTitle(wm_passwordForgotActivity.getScreenTitle());
                        }
                        // loadingView is looked up again from the layout by its id after the form
                        // reset.
                        wm_passwordForgotActivity.loadingView = (ProgressBar) wm_passwordForgotActivity.findViewById(R.id.loading_view);
                    }
                }
                break;
        }
    }
}

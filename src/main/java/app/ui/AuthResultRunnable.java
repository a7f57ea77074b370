/*
 * Runnable that delivers the result of an authentication request to the screen that started it.
 * The constructor stores the target activity, a success flag, an error code and a mode, and run()
 * picks the branch by mode. Mode 0 treats the target as the login screen after a verification-code
 * request. Any other mode treats it as the password-edit screen. The activity passed in must match
 * the mode, or the cast inside run() throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;

import pro.renbevio.android.R;

/**
 * 授权结果：回调
 */
public final class AuthResultRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 for the login screen, any other value for the password-edit
     * screen.
     */
    public final int mode;
    public final ThemedActivity target;
    public final boolean success;
    public final int errorCode;

    public AuthResultRunnable(ThemedActivity activity, boolean success, int errorCode, int mode) {
        this.mode = mode;
        this.target = activity;
        this.success = success;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // 发送验证码
                wm_LoginActivity loginActivity = (wm_LoginActivity) target;
                int loginValue = wm_LoginActivity.DEFAULT_VALUE;
                // Loading is cleared before the result is checked, so the spinner stops on success
                // and on failure alike.
                loginActivity.setLoading(false);
                if (success) {
                    loginActivity.getCodeButton.setEnabled(false);
                    // 1分钟后才能再次获取
                    loginActivity.getCodeButton.postDelayed(new androidx.constraintlayout.helper.widget.TargetActionRunnable(13, loginActivity), 60000);
                    // Clears the rate-limit hint that an earlier 400 failure may have left under
                    // the email field.
                    loginActivity.emailLayout.setHelperText(null);
                    Toast.makeText(loginActivity, loginActivity.getResources().getString(R.string.send_tips), Toast.LENGTH_SHORT).show();
                } else {
                    // Only error code 400 gets a visible message; other failures change nothing
                    // beyond the stopped loading state.
                    if (errorCode == 400) {
                        loginActivity.emailLayout.setHelperText(loginActivity.getResources().getString(R.string.request_more_times));
                    }
                }
                break;

            default:
                // 修改密码
                wm_PasswordEditActivity passwordEditActivity = (wm_PasswordEditActivity) target;
                int passwordValue = wm_PasswordEditActivity.DEFAULT_VALUE;
                passwordEditActivity.loadingView.setVisibility(View.INVISIBLE);
                if (success) {
                    Intent intent = new Intent(passwordEditActivity, wm_AccountActivity.class);
                    // RESULT_OK with an intent naming the account settings screen is handed back
                    // to the caller before finish() closes this screen.
                    passwordEditActivity.setResult(Activity.RESULT_OK, intent);
                    passwordEditActivity.finish();
                } else {
                    if (errorCode == 400) {
                        // A 400 is reported on the old-password field; any other code shows no
                        // message.
                        passwordEditActivity.oldPasswordLayout.setHelperText(passwordEditActivity.getString(R.string.password_error3));
                    }
                }
                break;
        }
    }
}

package androidx.core.content.res;

import android.text.InputType;
import android.view.View;

import co.renbevio.android.activities.wm_LoginActivity;

import pro.renbevio.android.R;

/**
 * Main-thread step for the login screen with a server code, picked by mode.
 */
public final class LoginEmailCheckRunnable implements Runnable {
    public final wm_LoginActivity loginActivity;
    public final int code;
    public final int mode;

    public LoginEmailCheckRunnable(wm_LoginActivity activity, int code, int mode) {
        loginActivity = activity;
        this.code = code;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode != 2) {
            return;
        }
        // Answer to the email check: a known address (200) signs in with its password, any
        // other one gets a verification code.
        wm_LoginActivity activity = loginActivity;
        activity.setLoading(false);
        activity.verifyStep = true;
        activity.verificationLayout.setVisibility(View.VISIBLE);
        if (code == 200) {
            activity.passwordLoginMode = true;
            activity.getCodeButton.setVisibility(View.GONE);
            activity.verificationLayout.setHint(activity.getString(R.string.password_place2));
            activity.verificationEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            activity.passwordLoginMode = false;
            activity.getCodeButton.setVisibility(View.VISIBLE);
            activity.verificationLayout.setHint(activity.getString(R.string.code));
            activity.verificationEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        activity.show_keyboard(activity.verificationEdit);
    }
}

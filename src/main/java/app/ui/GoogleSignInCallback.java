/*
 * Connects the login activity to two kinds of results. As a StateListener, it moves a
 * login-service result to the main thread: action 1 sends only the code to LoginEmailCheckRunnable
 * mode 2, and any other action sends the flag and code to AuthResultRunnable mode 0. As an
 * ActivityResultCallback, it reads the Google sign-in intent result and passes the account's ID
 * token to loginWithGoogle, or reports an error.
 */
package app.ui;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import co.renbevio.android.activities.wm_LoginActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.sync.StateListener;
import app.sync.TaskRunner;

public final class GoogleSignInCallback implements StateListener, ActivityResultCallback {
    public final int action;
    public final wm_LoginActivity activity;

    public GoogleSignInCallback(wm_LoginActivity wm_loginactivity, int i) {
        this.action = i;
        this.activity = wm_loginactivity;
    }

    @Override
    public void onStateChanged(int i, boolean z) {
        int mode = this.action;
        wm_LoginActivity wm_loginactivity = this.activity;
        switch (mode) {
            case 1: {
                int ignored = wm_LoginActivity.DEFAULT_VALUE;
                TaskRunner.execute("main", new androidx.core.content.res.LoginEmailCheckRunnable(wm_loginactivity, i, 2));
                return;
            }
            default: {
                int ignored = wm_LoginActivity.DEFAULT_VALUE;
                TaskRunner.execute("main", new AuthResultRunnable(wm_loginactivity, z, i, 0));
                return;
            }
        }
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        int i = wm_LoginActivity.DEFAULT_VALUE;
        // -1 is Activity.RESULT_OK. Any other result code, such as a user cancel, goes to
        // showLoginError below.
        if (activityResult.getResultCode() == -1) {
            Intent data = activityResult.getData();
            if (data != null) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult rethrows the task's failure as ApiException, which is caught below
                    // and shown as a login error.
                    GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);
                    // A null account or null result data returns without calling showLoginError,
                    // so those cases give the user no message.
                    if (signedInAccount != null) {
                        this.activity.loginWithGoogle(signedInAccount.getIdToken());
                        return;
                    }
                    return;
                } catch (ApiException unused) {
                    this.activity.showLoginError(false);
                    return;
                }
            } else {
                return;
            }
        }
        this.activity.showLoginError(false);
    }
}

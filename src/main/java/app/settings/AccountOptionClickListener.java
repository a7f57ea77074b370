/*
 * Runs one account-screen action when a dialog button is clicked, chosen by the kind fixed at
 * construction. Kind 0 starts the mail request with the progress bar shown, 1 hands a logout
 * result back to the caller and closes the screen, 2 opens the system app-details page, and any
 * other value opens the password editor. The button index passed to onClick is never read, so
 * whichever button holds this listener triggers the same action.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;

import app.identity.IdentityProvider;

public final class AccountOptionClickListener implements DialogInterface.OnClickListener {
    public final wm_AccountActivity activity;
    public final int kind;

    public AccountOptionClickListener(wm_AccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0: {
                int defaultCode = wm_AccountActivity.defaultCode;
                // The progress bar is shown before the mail request starts;
                // AccountResultCallback receives the result.
                activity.progressBar.setVisibility(View.VISIBLE);
                IdentityProvider.getMainProvider().relieveMail(new AccountResultCallback(activity, 0));
                return;
            }
            case 1: {
                int defaultCode = wm_AccountActivity.defaultCode;
                Intent intent = new Intent(activity, wm_SettingsActivity.class);
                // Nothing starts this intent; it only carries logout=true back as the RESULT_OK
                // data of this finishing activity.
                intent.putExtra("logout", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            case 2: {
                int defaultCode = wm_AccountActivity.defaultCode;
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The package: URI scopes the details page to this app's own package.
                intent.setData(Uri.parse("package:"+ activity.getPackageName()));
                activity.startActivity(intent);
                return;
            }
            default: {
                int defaultCode = wm_AccountActivity.defaultCode;
                activity.launchActivity(activity, wm_PasswordEditActivity.class, 500);
            }
        }
    }
}

/*
 * Handles a dialog button on the lock-password screen, using the mode fixed at construction. Mode
 * 0 records a flag in SheetDatabase and then opens the folder-password reset page in a Custom Tab.
 * Any other mode closes the activity.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;

import app.sync.SheetDatabase;

public final class ChangePasswordClickListener implements DialogInterface.OnClickListener {

    public final wm_ChangeLockPasswordActivity activity;
    public final int mode;

    public ChangePasswordClickListener(wm_ChangeLockPasswordActivity activity, int mode){
        this.mode  = mode;
        this.activity = activity;

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        var def = wm_ChangeLockPasswordActivity.defaultCode;
        switch (mode){

            case 0:

                // The flag is written before the page is launched.
                SheetDatabase.getInstance().setInfo("1", "forget_folder_password");
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .build();

                Intent intent = customTabsIntent.intent;

                // setFlags replaces any flags the builder already put on the intent rather than
                // adding to them, leaving only NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(activity, Uri.parse("https://myaccount.notely.example/reset-folder-password"));

                break;

            default:

                // Any mode other than 0, such as the 1 passed from UiTask, just finishes the
                // activity.
                activity.finish();
                break;


        }


    }


}

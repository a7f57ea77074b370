/*
 * Dialog button handler for the settings activity: kind 0 hands a SettingsActionRunnable of kind 1
 * to TaskRunner.runOnMain, and any other kind opens the password edit activity through
 * startActivityWithClass.
 */
package app.ui2;

import android.content.DialogInterface;

import app.sync.TaskRunner;

import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final wm_Tablet_SettingsActivity activity;
    public SettingsDialogClickListener(wm_Tablet_SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int id) {
        switch (kind) {
        case 0: {
            TaskRunner.runOnMain(new app.ui2.SettingsActionRunnable(activity, 1));
            break;
        }
        default: {
            activity.startActivityWithClass(activity, wm_PasswordEditActivity.class, 500);
            break;
        }
        }
    }
}

/*
 * Button handler for a dialog shown from TabletEditorFragment. Action 0 opens the system
 * app-details settings page for this app's package. Any other action value opens the subscription
 * settings activity through the main activity.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final int action;
    public final TabletEditorFragment fragment;

    public PermissionDialogListener(TabletEditorFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            Intent intent = new Intent();
            // This action string opens the app-details screen, and the "package:" URI picks which
            // app that screen shows.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + fragment.requireActivity().getPackageName()));
            fragment.startActivity(intent);
        } else {
            // Only this branch checks isAdded; requireActivity throws when the fragment is not
            // attached, and the cast requires the host to be wm_Tablet_MainActivity.
            if (fragment.isAdded()) {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            }
        }
    }
}

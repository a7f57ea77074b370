/*
 * Dialog button listener for wm_EditorActivity whose action code decides the response, while the
 * button index passed as which is never read. Action 0 opens the system's application details
 * settings screen for this app, and every other action starts wm_SubscribeActivity through the
 * activity's launchActivity helper.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_EditorActivity;

public final class EditorDialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Both branches start their screen from this activity, so it must be the one showing the
     * dialog.
     */
    public final wm_EditorActivity activity;

    public EditorDialogClickListener2(wm_EditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                int i = wm_EditorActivity.defaultValue;
                final wm_EditorActivity parent = this.activity;
                Intent intent1 = new Intent();
                intent1.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: scheme URI tells Settings whose details page to show;
                // getPackageName supplies this app's own package.
                intent1.setData(Uri.parse("package:" + parent.getPackageName()));
                parent.startActivity(intent1);
                break;
            }
            default: {
                int i = wm_EditorActivity.defaultValue;
                final wm_EditorActivity parent = activity;
                // Any action other than 0, including unknown ones, leads here.
                parent.launchActivity(parent, wm_SubscribeActivity.class, 0);
                break;
            }
        }
    }
}

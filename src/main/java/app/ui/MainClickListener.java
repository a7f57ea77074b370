/*
 * Click listener for wm_MainActivity whose action code picks one of three responses: 0 creates a
 * new sheet, 1 opens the group icon screen with the current icon name, and 2 or any other code
 * opens the subscription screen. Every branch works through the activity passed to the
 * constructor.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_GroupIconsActivity;
import co.renbevio.android.activities.wm_MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final wm_MainActivity activity;

    public MainClickListener(wm_MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                int i = wm_MainActivity.defaultIndex;
                final wm_MainActivity parent = this.activity;
                parent.createNewSheet();
                break;
            }
            case 1: {
                int i = wm_MainActivity.defaultIndex;
                final wm_MainActivity parent = this.activity;
                Bundle bundle = new Bundle();
                // groupIconName is read when the click happens, so the icon screen gets the latest
                // name under the key "icon".
                bundle.putString("icon", parent.groupIconName);
                parent.launchActivityWithExtras(parent, wm_GroupIconsActivity.class, bundle, 800);
                break;
            }
            // default sits on case 2, so an unknown action code opens the subscription screen
            // instead of doing nothing.
            default:
            case 2: {
                int i = wm_MainActivity.defaultIndex;
                final wm_MainActivity parent = this.activity;
                parent.launchActivity(parent, wm_SubscribeActivity.class, 0);
                break;
            }
        }
    }
}

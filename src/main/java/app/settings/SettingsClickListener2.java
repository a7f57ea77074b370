/*
 * Handles taps for a PrivacySettingsAdapter: action 0 opens the change-lock-password screen
 * through the adapter's activity, and every other action number opens the subscription screen,
 * both via launchActivity with a final argument of 0.
 */
package app.settings;

import android.view.View;

import app.ui.ThemedActivity;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class SettingsClickListener2 implements View.OnClickListener {

    public final PrivacySettingsAdapter host;
    public final int action;

    public SettingsClickListener2(PrivacySettingsAdapter privacySettingsAdapter, int i){
        action = i; host = privacySettingsAdapter;
    }

    @Override
    public void onClick(View view) {
        // New action numbers fall to the default case unless they are given their own case.
        switch (action){
            case 0:{
                ThemedActivity activity = host.activity;
                activity.launchActivity(activity, wm_ChangeLockPasswordActivity.class, 0);
                break;
            }

            default:{
                ThemedActivity activity = host.activity;
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                break;
            }
        }
    }
}

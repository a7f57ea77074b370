/*
 * Handles clicks on the subscription settings screen. Modes 0 and 1 both run the activity's
 * animateReveal. Any other mode flips the activity's loaded flag and sets the privacyCheck icon to
 * match it.
 */
package app.ui2;

import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import pro.renbevio.android.R;

public final class SubscribeClickListener implements View.OnClickListener {
	public final int mode;
	public final wm_Tablet_SettingsSubscribeActivity activity;

	public SubscribeClickListener(wm_Tablet_SettingsSubscribeActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		int m = mode;
		wm_Tablet_SettingsSubscribeActivity a = activity;
		switch (m) {
			case 0 -> {
				int value = wm_Tablet_SettingsSubscribeActivity.defaultValue;
				a.animateReveal();
			}
			case 1 -> {
				int value = wm_Tablet_SettingsSubscribeActivity.defaultValue;
				a.animateReveal();
			}
			default -> {
				int value = wm_Tablet_SettingsSubscribeActivity.defaultValue;
				a.loaded = !a.loaded;
				// The icon is chosen after the flip, so clicks alternate it: false becomes true
				// and shows the checked box.
				if (a.loaded) {
					a.privacyCheck.setImageResource(R.drawable.ic_check_box);
				} else {
					a.privacyCheck.setImageResource(R.drawable.ic_uncheck_box);
				}
			}
		}
	}
}

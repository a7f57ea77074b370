/*
 * Routes taps on settings rows to the next screen or action, with the kind fixed per listener
 * instance. Kind 0 starts an update check, rate-limited by a timestamp kept on the settings
 * activity. Kinds 12 and 13 open the help screen with a page address and title passed in a Bundle.
 * Every other kind launches a settings activity through launchActivity with no extras. Several
 * kinds share a destination, and any kind outside 0 to 14 falls to the privacy screen.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_DownloadActivity;
import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SettingsPrivacyActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.settings.wm_StorageActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import java.util.Date;

import app.sync.UpdateChecker;
import app.ui.ThemedActivity;

import pro.renbevio.android.R;

public final class ClickRouter implements View.OnClickListener {
    /**
     * Set by whoever builds the listener and never range-checked; an unmatched value silently
     * takes the default destination.
     */
    public final int kind;
    public final SettingsAdapter adapter;

    public ClickRouter(SettingsAdapter settingsAdapter, int kind) {
        this.kind = kind;
        this.adapter = settingsAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        SettingsAdapter adapter = this.adapter;
        switch (kind) {
            case 0:
                wm_SettingsActivity wm_settingsactivity = adapter.activity;
                // At most one refresh every 10 seconds
                if (wm_settingsactivity.lastRefreshTime == 0 || new Date().getTime() - wm_settingsactivity.lastRefreshTime >= 10000) {
                    // The time is stored before the check is created, so a second tap inside the
                    // window is ignored. A value of 0 means no check has run yet. Example: a check
                    // at 1,000 ms blocks taps until 11,000 ms, so a tap at 10,999 ms does nothing.
                    wm_settingsactivity.lastRefreshTime = new Date().getTime();
                    // The checker is constructed only for what its constructor does; no reference
                    // to it is kept.
                    new UpdateChecker(true);
                    break;
                }
                break;
            case 1:
                ThemedActivity themedActivity = adapter.activity;
                int settingsList2 = wm_SettingsActivity.settingsList;
                // The third argument is a request code: 0 here and for most kinds, and 501 only
                // for the account screen in kinds 2 and 9.
                themedActivity.launchActivity(themedActivity, wm_SubscribeActivity.class, 0);
                break;
            case 2:
                ThemedActivity themedActivity2 = adapter.activity;
                int settingsList3 = wm_SettingsActivity.settingsList;
                // Request code 501, shared with kind 9, which opens the same account screen.
                themedActivity2.launchActivity(themedActivity2, wm_AccountActivity.class, 501);
                break;
            case 3:
                ThemedActivity themedActivity3 = adapter.activity;
                int settingsList4 = wm_SettingsActivity.settingsList;
                themedActivity3.launchActivity(themedActivity3, wm_InviteActivity.class, 0);
                break;
            case 4:
                ThemedActivity themedActivity4 = adapter.activity;
                int settingsList5 = wm_SettingsActivity.settingsList;
                // Same destination and request code as kind 1.
                themedActivity4.launchActivity(themedActivity4, wm_SubscribeActivity.class, 0);
                break;
            case 5:
                ThemedActivity themedActivity5 = adapter.activity;
                int settingsList6 = wm_SettingsActivity.settingsList;
                themedActivity5.launchActivity(themedActivity5, wm_StyleActivity.class, 0);
                break;
            case 6:
                ThemedActivity themedActivity6 = adapter.activity;
                int settingsList7 = wm_SettingsActivity.settingsList;
                themedActivity6.launchActivity(themedActivity6, wm_ShowActivity.class, 0);
                break;
            case 7:
                ThemedActivity themedActivity7 = adapter.activity;
                int settingsList8 = wm_SettingsActivity.settingsList;
                // Same destination as kind 5.
                themedActivity7.launchActivity(themedActivity7, wm_StyleActivity.class, 0);
                break;
            case 8:
                ThemedActivity themedActivity8 = adapter.activity;
                int settingsList9 = wm_SettingsActivity.settingsList;
                themedActivity8.launchActivity(themedActivity8, wm_SettingsPrivacyActivity.class, 0);
                break;
            case 9:
                ThemedActivity themedActivity9 = adapter.activity;
                int settingsList10 = wm_SettingsActivity.settingsList;
                // Duplicate of kind 2, including request code 501.
                themedActivity9.launchActivity(themedActivity9, wm_AccountActivity.class, 501);
                break;
            case 10:
                ThemedActivity themedActivity10 = adapter.activity;
                int settingsList11 = wm_SettingsActivity.settingsList;
                themedActivity10.launchActivity(themedActivity10, wm_StorageActivity.class, 0);
                break;
            case 11:
                ThemedActivity themedActivity11 = adapter.activity;
                int settingsList12 = wm_SettingsActivity.settingsList;
                themedActivity11.launchActivity(themedActivity11, wm_DownloadActivity.class, 0);
                break;
            case 12:
                wm_SettingsActivity wm_settingsactivity2 = adapter.activity;
                int settingsList13 = wm_SettingsActivity.settingsList;
                wm_settingsactivity2.getClass();
                // The extras carry a page address under "link" and a heading under "title". The
                // title is resolved from resources at tap time, and the Bundle is handed over with
                // request code 0.
                Bundle bundle = new Bundle();
                bundle.putString("link", "https://www.app.example/faq");
                bundle.putString("title", wm_settingsactivity2.getString(R.string.help_faq1));
                wm_settingsactivity2.launchActivityWithExtras(wm_settingsactivity2, wm_HelpActivity.class, bundle, 0);
                break;
            case 13:
                wm_SettingsActivity wm_settingsactivity3 = adapter.activity;
                int settingsList14 = wm_SettingsActivity.settingsList;
                wm_settingsactivity3.getClass();
                // Same Bundle layout as kind 12, with the contact page and the feedback title
                // instead.
                Bundle bundle2 = new Bundle();
                bundle2.putString("link", "https://www.app.example/contact");
                bundle2.putString("title", wm_settingsactivity3.getString(R.string.feed_back));
                wm_settingsactivity3.launchActivityWithExtras(wm_settingsactivity3, wm_HelpActivity.class, bundle2, 0);
                break;
            case 14:
                ThemedActivity themedActivity12 = adapter.activity;
                int settingsList15 = wm_SettingsActivity.settingsList;
                // Same destination as kind 6.
                themedActivity12.launchActivity(themedActivity12, wm_ShowActivity.class, 0);
                break;
            default:
                ThemedActivity themedActivity13 = adapter.activity;
                int settingsList16 = wm_SettingsActivity.settingsList;
                // Reached for kind 15 and above and for negative kinds; it opens the same screen
                // as kind 8.
                themedActivity13.launchActivity(themedActivity13, wm_SettingsPrivacyActivity.class, 0);
                break;
        }
    }
}

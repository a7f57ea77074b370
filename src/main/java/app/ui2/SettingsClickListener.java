/*
 * Turns taps on settings rows into navigation; kind names the row and the adapter's host fragment
 * supplies the context. Some kinds delegate to SettingsFragment's static open methods, some start
 * an activity through wm_Tablet_SettingsActivity, some push a fragment into that activity's
 * content_layout, and kind 14 starts an update check. Kinds that need the activity first check
 * isAdded, because requireActivity throws once the fragment is detached. Several kinds share a
 * target: 0 and 3 start the subscribe activity, 1 and 9 open account settings, 4 and 7 general
 * settings, 5 and 13 advanced settings, and 8 and the default privacy settings.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.sync.UpdateChecker;

import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.Date;

import pro.renbevio.android.R;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsAdapter adapter;

    public SettingsClickListener(SettingsAdapter settingsAdapter, int i) {
        this.kind = i;
        adapter = settingsAdapter;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        case 0: {
            Fragment fragment = adapter.host;
            if (fragment.isAdded()) {
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            }
            return;
        }
        case 1:
            SettingsFragment.openAccountSettings(adapter.host);
            return;
        case 2: {
            Fragment fragment = adapter.host;
            if (fragment.isAdded()) {
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                String text = activity.getString(R.string.invitation_tips2);
                // The fragment is looked up by the same tag used when it is added. While that
                // instance is still in the manager, a tap shows it instead of adding a new one.
                activity.passwordFragment = (InviteFragment) activity.fragmentManager.findFragmentByTag(text);
                if (activity.passwordFragment == null) {
                    activity.passwordFragment = new InviteFragment();
                    // A new fragment replaces content_layout with slide animations and goes on the
                    // back stack under the same tag, so Back pops this transaction.
                    activity.fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                                    R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                            .replace(R.id.content_layout, activity.passwordFragment,
                                    activity.getString(R.string.invitation_tips2))
                            .addToBackStack(activity.getString(R.string.invitation_tips2)).commit();
                } else {
                    // An existing instance is only shown with transition 4097, and no back stack
                    // entry is added.
                    activity.fragmentManager.beginTransaction().setTransition(4097)
                            .show(activity.passwordFragment).commit();
                }
            }
            return;
        }
        case 3: {
            Fragment fragment = adapter.host;
            if (fragment.isAdded()) {
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            }
            return;
        }
        case 4:
            SettingsFragment.openGeneralSettings(adapter.host);
            return;
        case 5:
            SettingsFragment.openAdvancedSettings(adapter.host);
            return;
        case 6: {
            Fragment fragment = adapter.host;
            if (fragment.isAdded()) {
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                String text = activity.getString(R.string.settings_space);
                // Uses the same find-or-create pattern as kind 2, keyed by the settings_space
                // string and stored in privacyFragment.
                activity.privacyFragment = (StorageFragment) activity.fragmentManager.findFragmentByTag(text);
                if (activity.privacyFragment == null) {
                    activity.privacyFragment = new StorageFragment();
                    activity.fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                                    R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                            .replace(R.id.content_layout, activity.privacyFragment,
                                    activity.getString(R.string.settings_space))
                            .addToBackStack(activity.getString(R.string.settings_space)).commit();
                } else {
                    activity.fragmentManager.beginTransaction().setTransition(4097)
                            .show(activity.privacyFragment).commit();
                }
            }
            return;
        }
        case 7:
            SettingsFragment.openGeneralSettings(adapter.host);
            return;
        case 8:
            SettingsFragment.openPrivacySettings(adapter.host);
            return;
        case 9:
            SettingsFragment.openAccountSettings(adapter.host);
            return;
        case 10: {
            Fragment fragment = adapter.host;
            if (fragment.isAdded()) {
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                String text = activity.getString(R.string.settings_desktop);
                // Uses the same find-or-create pattern, keyed by the settings_desktop string and
                // stored in languageFragment.
                activity.languageFragment = (DownloadSettingsFragment) activity.fragmentManager.findFragmentByTag(text);
                if (activity.languageFragment == null) {
                    activity.languageFragment = new DownloadSettingsFragment();
                    activity.fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                                    R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                            .replace(R.id.content_layout, activity.languageFragment,
                                    activity.getString(R.string.settings_desktop))
                            .addToBackStack(activity.getString(R.string.settings_desktop)).commit();
                } else {
                    activity.fragmentManager.beginTransaction().setTransition(4097)
                            .show(activity.languageFragment).commit();
                }
            }
            return;
        }
        case 11: {
            Fragment fragment = adapter.host;
            Bundle bundle = new Bundle();
            // The link is put before the attach check, but the title needs getString from an
            // attached fragment, so the title and the launch both wait on isAdded.
            bundle.putString("link", "https://www.notesapp.example/faq");
            if (fragment.isAdded()) {
                bundle.putString("title", fragment.getString(R.string.help_faq1));
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                activity.startActivityWithExtras(activity, wm_HelpActivity.class, bundle, 0);
            }
            return;
        }
        case 12: {
            Fragment fragment = adapter.host;
            Bundle bundle = new Bundle();
            bundle.putString("link", "https://www.notesapp.example/contact");
            if (fragment.isAdded()) {
                bundle.putString("title", fragment.getString(R.string.feed_back));
                wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                activity.startActivityWithExtras(activity, wm_HelpActivity.class, bundle, 0);
            }
            return;
        }
        case 13:
            SettingsFragment.openAdvancedSettings(adapter.host);
            return;
        case 14: {
            // check at most once every ten seconds
            SettingsFragment fragment = adapter.host;
            // Example: a press 4 seconds after the last accepted one gives 4000 ms, below 10000,
            // so nothing happens. At 12 seconds the time is recorded and an UpdateChecker is
            // constructed with true. A zero lastSyncTime always passes.
            if (fragment.lastSyncTime == 0L || new Date().getTime() - fragment.lastSyncTime >= 10000L) {
                fragment.lastSyncTime = new Date().getTime();
                new UpdateChecker(true);
            }
            return;
        }
        default:
            SettingsFragment.openPrivacySettings(adapter.host);
        }
    }
}

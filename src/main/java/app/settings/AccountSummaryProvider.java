/*
 * Supplies summary text for account settings rows, chosen by the constant given at construction: 0
 * gives cloud storage use, and any other value gives the subscription status. Both branches read
 * live values from the AccountManager singleton on every get() call, so the text follows the
 * latest account state.
 */
package app.settings;

import android.content.Context;

import co.renbevio.android.activities.settings.wm_SettingsActivity;

import app.sync.DisplayUtils;
import app.sync.AccountManager;

import pro.renbevio.android.R;

public final class AccountSummaryProvider implements TextProvider {
    public final Context activity;
    public final int constant;

    public AccountSummaryProvider(Context wm_settingsactivity, int i) {
        this.constant = i;
        this.activity = wm_settingsactivity;
    }

    @Override // app.settings.TextProvider
    public final String get() {
        switch (this.constant) {
            case 0:
                int i = wm_SettingsActivity.PENDING_ERROR;
                // Both byte counts are formatted by DisplayUtils, dropped into format string
                // resources with one placeholder each, and joined by a hyphen with used space
                // first.
                String usedText = DisplayUtils.formatSize(AccountManager.getInstance().usedSpace);
                String freeText = DisplayUtils.formatSize(AccountManager.getInstance().space);
                return String.format(this.activity.getString(R.string.cloud_space_used), usedText) + " - " + String.format(this.activity.getString(R.string.cloud_space_unused), freeText);
            default:
                int i2 = wm_SettingsActivity.PENDING_ERROR;
                boolean isSubscribed = AccountManager.getInstance().isSubscribed();
                boolean isAiActive = AccountManager.getInstance().isAiActive();
                Context context = this.activity;
                // Both flags give the combined plan label, either flag alone gives its own label,
                // and neither falls back to the trial user text.
                if (isSubscribed && isAiActive) {
                    return context.getString(R.string.subscribed) + ": Quill Pro AI";
                } else if (isAiActive) {
                    return context.getString(R.string.subscribed) + ": Quill AI";
                } else if (isSubscribed) {
                    return context.getString(R.string.subscribed) + ": Quill Pro";
                } else {
                    return context.getString(R.string.trial_user);
                }
        }
    }
}

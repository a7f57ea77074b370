/*
 * Supplies the localized text for one settings label, picked by an index fixed at construction.
 * The text is returned on demand through the TextProvider interface.
 */
package app.settings;

import pro.renbevio.android.R;

public final class SettingsTitleSupplier implements TextProvider {
    public final int index;
    /**
     * get reads strings from this adapter's activity, so the activity must be set and able to
     * resolve resources whenever get is called.
     */
    public final SettingsAdapter holder;

    public SettingsTitleSupplier(SettingsAdapter settingsAdapter, int i) {
        this.index = i;
        this.holder = settingsAdapter;
    }

    @Override
    public final String get() {
        // The string is looked up on every call and not cached, so it follows the activity's
        // current resources. Several indices share a string: 5 and 7 both give settings_general,
        // and 1 and 13 both give settings_account. The index therefore names a slot, not a
        // distinct text.
        switch(this.index)
        {
            case 0: return this.holder.activity.getString(R.string.settings_sub_title1);
            case 1: return this.holder.activity.getString(R.string.settings_account);
            case 2: return this.holder.activity.getString(R.string.settings_sub_title3);
            case 3: return this.holder.activity.getString(R.string.settings_invitation);
            case 4: return this.holder.activity.getString(R.string.invitation_title);
            case 5: return this.holder.activity.getString(R.string.settings_general);
            case 6: return this.holder.activity.getString(R.string.settings_unsubscribe);
            case 7: return this.holder.activity.getString(R.string.settings_general);
            case 8: return this.holder.activity.getString(R.string.settings_sub_title1);
            case 9: return this.holder.activity.getString(R.string.settings_adv);
            case 10: return this.holder.activity.getString(R.string.settings_sub_title2);
            case 11: return this.holder.activity.getString(R.string.settings_privacy);
            case 12: return this.holder.activity.getString(R.string.lock_folder);
            case 13: return this.holder.activity.getString(R.string.settings_account);
            case 14: return this.holder.activity.getString(R.string.settings_sub_title3);
            case 15: return this.holder.activity.getString(R.string.settings_desktop);
            case 16: return this.holder.activity.getString(R.string.settings_sub_desktop);
            case 17: return this.holder.activity.getString(R.string.settings_adv);
            case 18: return this.holder.activity.getString(R.string.help_faq1);
            case 19: return this.holder.activity.getString(R.string.settings_sub_title4);
            case 20: return this.holder.activity.getString(R.string.settings_sub_title2);
            case 21: return this.holder.activity.getString(R.string.feed_back);
            case 22: return this.holder.activity.getString(R.string.settings_sub_title4);
            case 23: return this.holder.activity.getString(R.string.settings_privacy);
            case 24: return this.holder.activity.getString(R.string.settings_space);
            case 25: return this.holder.activity.getString(R.string.lock_folder);
            // Any index above 25 or below 0 ends up here and gets settings_subscribe.
            default: return this.holder.activity.getString(R.string.settings_subscribe);
        }
    }
}

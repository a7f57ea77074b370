/*
 * Maps a kind number to one label string, so a single class serves many settings rows. Most kinds
 * return a fixed resource string. A few kinds read ReadingSettings or AccountManager at call time,
 * so their labels follow the current setting on every get().
 */
package app.ui2;

import androidx.fragment.app.Fragment;

import app.settings.LabelProvider;
import app.sync.ReadingSettings;
import app.sync.AccountManager;

import java.util.Locale;

import pro.renbevio.android.R;

/**
 * Label source for SettingsAdapter2 rows; kind picks the text, and every string comes from the page's
 * parent fragment, so that fragment must be attached when get() runs.
 */
public final class SettingsLabelProvider implements LabelProvider {
    public final int kind;
    public final SettingsAdapter2 fragment;

    public SettingsLabelProvider(SettingsAdapter2 fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final String get() {
        switch (this.kind) {
            case 0:
                // Both getResources().getString and getString on the parent fragment resolve the
                // same resources, and both throw if that fragment is not attached.
                return this.fragment.parentFragment.getResources().getString(R.string.setting_export_to_img);
            case 1:
                return this.fragment.parentFragment.getResources().getString(R.string.show_avatar_export2);
            case 2:
                return this.fragment.parentFragment.getResources().getString(R.string.export_ignore_empty);
            case 3:
                return this.fragment.parentFragment.getResources().getString(R.string.export_footer);
            case 4:
                return this.fragment.parentFragment.getResources().getString(R.string.fav);
            case 5:
                // Subscribers see their saved custom footer; everyone else sees the trial footer
                // string.
                return AccountManager.getInstance().isSubscribed() ? ReadingSettings.getInstance().customFooter : this.fragment.parentFragment.getResources().getString(R.string.renbevio_footer_trial);
            case 6:
                return this.fragment.parentFragment.getResources().getString(R.string.reading_speed);
            case 7:
                // The number is formatted in the default locale. For example, a speed of 200 gives
                // "200 (" followed by the words-per-minute string and ")".
                return String.format(Locale.getDefault(), "%d (%s)", ReadingSettings.getInstance().readingSpeed, this.fragment.parentFragment.getResources().getString(R.string.words_per_min));
            case 8:
                return this.fragment.parentFragment.getResources().getString(R.string.settings_pay_hint);
            case 9:
                return this.fragment.parentFragment.getResources().getString(R.string.introduction);
            case 10:
                return this.fragment.parentFragment.getString(R.string.on_startup);
            case 11:
                return this.fragment.parentFragment.getString(R.string.show);
            case 12:
                Fragment fragment = this.fragment.parentFragment;
                // Only the exact launch folder value "muse_folder" shows the muse string. Any
                // other value, including null, shows the other-folder label.
                return !"muse_folder".equals(ReadingSettings.getInstance().launchFolder) ? fragment.getString(R.string.other_folder) : fragment.getString(R.string.muse);
            case 13:
                return this.fragment.parentFragment.getString(R.string.menu_insertimg);
            case 14:
                return this.fragment.parentFragment.getString(R.string.setting_image_as);
            case 15:
                Fragment fragment2 = this.fragment.parentFragment;
                String imageSize = ReadingSettings.getInstance().getImageSize();
                // Values are checked in the order large, medium+, medium. Any other value,
                // including null, falls back to the small label.
                return "large".equals(imageSize) ? fragment2.getString(R.string.setting_image_as_large) : "medium+".equals(imageSize) ? fragment2.getString(R.string.setting_image_as_medium_plus) : "medium".equals(imageSize) ? fragment2.getString(R.string.setting_image_as_medium) : fragment2.getString(R.string.setting_image_as_small);
            case 16:
                return this.fragment.parentFragment.getResources().getString(R.string.show);
            case 17:
                return this.fragment.parentFragment.getString(R.string.setting_image_addtype);
            case 18:
                Fragment fragment3 = this.fragment.parentFragment;
                int addImageType = ReadingSettings.getInstance().addImageType;
                // 0 = ask each time, negative = keep original, positive = compress
                return addImageType == 0 ? fragment3.getString(R.string.setting_image_ask) : addImageType < 0 ? fragment3.getString(R.string.setting_image_original) : fragment3.getString(R.string.setting_image_compress);
            case 19:
                return this.fragment.parentFragment.getResources().getString(R.string.auto);
            // Kind 20, and any kind outside 0 to 19, returns the autopair label.
            default:
                return this.fragment.parentFragment.getResources().getString(R.string.autopair);
        }
    }
}

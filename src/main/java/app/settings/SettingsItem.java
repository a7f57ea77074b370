/*
 * Immutable description of one settings list row: a type, a title resource id, two text providers,
 * an icon provider, a click listener and an enabled flag. The create factory always builds type 0
 * rows with enabled set to false, so the full constructor is needed for any other type or to
 * enable a row.
 */
package app.settings;

import android.view.View;

public final class SettingsItem {
    public final View.OnClickListener clickListener;
    public final boolean enabled;
    public final IconProvider icon;
    public final TextProvider primaryText;
    public final TextProvider secondaryText;
    public final int titleRes;
    public final int type;

    public SettingsItem(int type, int i, TextProvider textProvider, TextProvider textProvider2, IconProvider iconProvider, View.OnClickListener onClickListener, boolean z) {
        this.type = type;
        this.titleRes = i;
        this.primaryText = textProvider;
        this.secondaryText = textProvider2;
        this.icon = iconProvider;
        this.clickListener = onClickListener;
        this.enabled = z;
    }

    public static SettingsItem create(int i, TextProvider textProvider, TextProvider textProvider2, IconProvider iconProvider, View.OnClickListener onClickListener) {
        return new SettingsItem(0, i, textProvider, textProvider2, iconProvider, onClickListener, false);
    }
}

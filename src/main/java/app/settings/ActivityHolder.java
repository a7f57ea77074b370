/*
 * Supplies the label for one settings row. An integer type, fixed when the object is built, picks
 * the text, and every string is read through the owner adapter's activity. The text is built again
 * on each call to get, so rows that show a setting always show its current value.
 */
package app.settings;

import android.content.Context;

import app.sync.ReadingSettings;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class ActivityHolder implements TextSupplier {
    /**
     * Picks the branch in get. It is fixed for the life of this object.
     */
    public final int type;
    public final StyleSettingsAdapter owner;

    public ActivityHolder(StyleSettingsAdapter styleSettingsAdapter0, int v) {
        super();
        this.type = v;
        this.owner = styleSettingsAdapter0;
    }

    /**
     * Types 0 to 9 each map to one string, and 10 or any other value falls to the default branch.
     * Type 2 joins the theme mode to the default theme's name: mode 0 gives match_system, mode 1
     * gives light, and any other mode gives dark. So mode 2 yields the dark string, then " + ",
     * then the theme name.
     */
    @Override  // app.settings.TextSupplier
    public final String get() {
        switch(type) {
            case 0: {
                Context context0 = this.owner.activity;
                String s = context0.getString(R.string.appearance) + " + " + context0.getString(R.string.theme);
                return s;
            }
            case 1: {
                return this.owner.activity.getString(R.string.heading3);
            }
            case 2: {
                Context context1 = this.owner.activity;
                int v = ReadingSettings.getInstance().themeMode;
                String s1 = ThemeManager.getInstance().defaultTheme.themeName();
                return v == 0 ? context1.getString(R.string.match_system) + " + " + s1 : (v == 1 ? context1.getString(R.string.light) + " + " + s1 : context1.getString(R.string.dark) + " + " + s1);
            }
            case 3: {
                return this.owner.activity.getString(R.string.normal_text);
            }
            case 4: {
                return this.owner.activity.getString(R.string.table_text);
            }
            case 5: {
                return this.owner.activity.getString(R.string.font);
            }
            case 6: {
                return this.owner.activity.getString(R.string.line_height);
            }
            case 7: {
                return this.owner.activity.getString(R.string.firstline_indent);
            }
            case 8: {
                return this.owner.activity.getString(R.string.font_size);
            }
            case 9: {
                return this.owner.activity.getString(R.string.heading1);
            }
            default: {
                return this.owner.activity.getString(R.string.heading2);
            }
        }
    }
}

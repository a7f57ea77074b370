/*
 * Supplies the title of a style-list entry, chosen by an integer type. Strings are resolved
 * through owner.host on every get() call, so the text follows the current language, theme mode and
 * theme name.
 */
package app.ui2;

import app.sync.ReadingSettings;
import app.theme.ThemeManager;
import pro.renbevio.android.R;

public final class TitleProvider implements StringSupplier {
    public final StyleListAdapter owner;
    public final int type;
    public TitleProvider(StyleListAdapter owner, int t) {
        type = t;
        this.owner = owner;
    }

    @Override
    public String get() {
        // Types 0 to 9 each map to a fixed label, and any other value falls to the heading2 label.
        // Where default sits among the cases does not change which case matches.
        switch (type) {
            case 1:
                return owner.host.getString(R.string.heading3);
            default:
                return owner.host.getString(R.string.heading2);
            case 9:
                return owner.host.getString(R.string.heading1);
            case 8:
                return owner.host.getString(R.string.font_size);
            case 7:
                return owner.host.getString(R.string.firstline_indent);
            case 6:
                return owner.host.getString(R.string.line_height);
            case 5:
                return owner.host.getString(R.string.font);
            case 4:
                return owner.host.getString(R.string.table_text);
            case 3:
                return owner.host.getString(R.string.normal_text);
            case 2:
                // Type 2 joins a theme-mode label with the current theme name: mode 0 gives match
                // system, 1 gives light, and any other value gives dark. For example, mode 1 gives
                // the light string, then " + ", then the theme name.
                int mode = ReadingSettings.getInstance().themeMode;
                String themeTitle = ThemeManager.getInstance().defaultTheme.themeName();
                if (mode == 0) return owner.host.getString(R.string.match_system) + " + " + themeTitle;
                else if (mode == 1) return owner.host.getString(R.string.light) + " + " + themeTitle;
                else return owner.host.getString(R.string.dark) + " + " + themeTitle;
            case 0:
                return owner.host.getString(R.string.appearance) + " + " + owner.host.getString(R.string.theme);
        }
    }
}

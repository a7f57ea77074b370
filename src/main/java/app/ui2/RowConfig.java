/*
 * Immutable description of one settings row: its type, title resource, optional text sources,
 * value source, click handler and enabled flag.
 */
package app.ui2;

import android.view.View;

import app.settings.TextProvider;

public final class RowConfig {
    public final View.OnClickListener clickListener;
    public final boolean enabled;
    public final TextProvider primaryText;
    public final TextProvider secondaryText;
    public final int titleRes;
    public final int type;
    public final IntValueProvider valueProvider;

    public RowConfig(int type, int titleRes, TextProvider primaryText, TextProvider secondaryText, IntValueProvider valueProvider, View.OnClickListener clickListener, boolean enabled) {
        this.type = type;
        this.titleRes = titleRes;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.valueProvider = valueProvider;
        this.clickListener = clickListener;
        this.enabled = enabled;
    }

    /**
     * Shortcut that fixes type at 0 and enabled at false; the caller supplies every other part.
     */
    public static RowConfig create(int titleRes, TextProvider primaryText, TextProvider secondaryText, IntValueProvider valueProvider, View.OnClickListener clickListener) {
        return new RowConfig(0, titleRes, primaryText, secondaryText, valueProvider, clickListener, false);
    }
}

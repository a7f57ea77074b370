/*
 * Describes one settings list row: a type code plus the label, value source, row spec and click
 * handler it uses. The factories build the rows that need fewer parts and leave the rest null.
 */
package app.ui2;

import app.settings.LabelProvider;

public final class SettingsRowModel {
    public final CheckableItem clickHandler;
    public final LabelProvider labelProvider;
    public final SettingRowSpec rowSpec;
    public final SettingsLabelProvider valueProvider;
    public final int type;

    public SettingsRowModel(int type, LabelProvider labelProvider, SettingsLabelProvider valueProvider, SettingRowSpec rowSpec, CheckableItem clickHandler) {
        this.type = type;
        this.labelProvider = labelProvider;
        this.valueProvider = valueProvider;
        this.rowSpec = rowSpec;
        this.clickHandler = clickHandler;
    }

    /**
     * Type 2 carries only a label; value, spec and handler stay null.
     */
    public static SettingsRowModel ofLabel(LabelProvider labelProvider) {
        return new SettingsRowModel(2, labelProvider, null, null, null);
    }

    /**
     * Type 3 carries no parts.
     */
    public static SettingsRowModel divider() {
        return new SettingsRowModel(3, null, null, null, null);
    }
}

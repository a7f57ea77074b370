package app.ui2;

import app.settings.LabelProvider;

public final class SettingsRow {
    public final RowClickHandler clickHandler;
    public final LabelProvider labelProvider;
    public final RowSpec rowSpec;
    public final SettingsTextProvider valueProvider;
    public final int type;

    public SettingsRow(int type, LabelProvider labelProvider, SettingsTextProvider valueProvider, RowSpec rowSpec, RowClickHandler clickHandler) {
        this.type = type;
        this.labelProvider = labelProvider;
        this.valueProvider = valueProvider;
        this.rowSpec = rowSpec;
        this.clickHandler = clickHandler;
    }

    /**
     * A type 2 row carrying only a label; the other parts stay null.
     */
    public static SettingsRow ofLabel(LabelProvider labelProvider) {
        return new SettingsRow(2, labelProvider, null, null, null);
    }

    /**
     * A type 3 row with every part null, so readers must check each part before use.
     */
    public static SettingsRow divider() {
        return new SettingsRow(3, null, null, null, null);
    }
}

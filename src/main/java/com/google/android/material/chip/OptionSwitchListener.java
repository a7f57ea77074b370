package com.google.android.material.chip;

import android.widget.CompoundButton;

import app.settings.ListItem;
import app.ui2.SettingsRowModel;

/**
 * Switch listener; a is the mode, b the dialog or settings row the switch belongs to.
 */
public final class OptionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int a;
    public final Object b;

    public OptionSwitchListener(int mode, Object target) {
        a = mode;
        b = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (a) {
            case 1:
                ((ListItem) b).account.setChecked(isChecked);
                return;
            case 2:
                // The format button needs at least one option on.
                ((app.editor.ui.FormatDialogFragment) b).updateFormatButton();
                return;
            case 3:
                ((app.ui2.FormatDialogFragment) b).updateFormatButton();
                return;
            case 4:
                ((SettingsRowModel) b).clickHandler.setChecked(isChecked);
                return;
            default:
                return;
        }
    }
}

package com.google.android.material.chip;

import android.widget.CompoundButton;

import app.settings.ListItem;
import app.ui2.SettingsRowModel;

/**
 * Switch listener picked by mode; target is the dialog or settings row the switch belongs to.
 */
public final class OptionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public OptionSwitchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 1:
                ((ListItem) target).account.setChecked(isChecked);
                return;
            case 2:
                // The format button needs at least one option on.
                ((app.editor.ui.FormatDialogFragment) target).updateFormatButton();
                return;
            case 3:
                ((app.ui2.FormatDialogFragment) target).updateFormatButton();
                return;
            case 4:
                ((SettingsRowModel) target).clickHandler.setChecked(isChecked);
                return;
            default:
                return;
        }
    }
}

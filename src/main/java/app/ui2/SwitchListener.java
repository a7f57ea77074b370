package app.ui2;

import android.widget.CompoundButton;

import app.sync.ReadingSettings;

/**
 * Saves an export switch of the tablet export settings page to ReadingSettings and redraws its
 * list, as SwitchCheckListener does on the phone. kind 0 is the avatar switch; any other value is
 * the ignore-empty-line switch.
 */
public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ExportSettingsFragment fragment;
    public final int kind;

    public SwitchListener(ExportSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                // The avatar setting is stored as an int: checked writes 0 and unchecked writes 2.
                ReadingSettings.getInstance().setAvatarWhenExport(isChecked ? 0 : 2);
                fragment.adapter.notifyDataSetChanged();
                break;
            default:
                ReadingSettings.getInstance().setExportIgnoreEmptyLine(isChecked);
                fragment.adapter.notifyDataSetChanged();
                break;
        }
    }
}

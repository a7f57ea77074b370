/*
 * Writes an export switch's new state to the ReadingSettings singleton, then refreshes the
 * activity's adapter so its rows are rebuilt with the new setting. kind 0 stores the avatar option
 * as 0 when checked and 2 when not. Any other kind stores whether empty lines are ignored.
 */
package app.ui;

import android.widget.CompoundButton;

import app.sync.ReadingSettings;

import co.renbevio.android.activities.wm_ExportImageSettingsActivity;

public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final wm_ExportImageSettingsActivity activity;
    public final int kind;

    public SwitchCheckListener(wm_ExportImageSettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                ReadingSettings.getInstance()
                        .setAvatarWhenExport(isChecked ? 0 : 2);
                activity.adapter.notifyDataSetChanged();
                break;

            default:
                ReadingSettings.getInstance()
                        .setExportIgnoreEmptyLine(isChecked);
                activity.adapter.notifyDataSetChanged();
                break;
        }
    }
}

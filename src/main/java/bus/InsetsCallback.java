package bus;

import app.sync.ReadingSettings;
import app.ui2.CheckableItem;
import app.ui2.SettingsAdapter2;
import app.ui2.TabletEditorFragment;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * One callback for two tablet owners. Built with the advanced settings adapter it is the "show
 * avatar when exporting" switch; built with the main screen it takes the keyboard insets that
 * wm_Tablet_MainActivity.updateKeyboardInsets measures. Each method casts owner to the type it
 * needs, so calling one meant for the other owner throws ClassCastException.
 */
public final class InsetsCallback implements CheckableItem {
    public final Object owner;

    public InsetsCallback(SettingsAdapter2 adapter) {
        this.owner = adapter;
    }

    public InsetsCallback(wm_Tablet_MainActivity activity) {
        this.owner = activity;
    }

    /**
     * Any stored value other than 2 reads as checked, as on the phone screen.
     */
    @Override
    public boolean isChecked() {
        return ReadingSettings.getInstance().avatarWhenExport != 2;
    }

    /**
     * Writes only 0 or 2, then redraws the list.
     */
    @Override
    public void setChecked(boolean selected) {
        ReadingSettings.getInstance().setAvatarWhenExport(selected ? 0 : 2);
        ((SettingsAdapter2) owner).notifyDataSetChanged();
    }

    /**
     * Hands the IME height and the hardware keyboard flag to the open editor pane, together with
     * whether the keyboard tool bar holds the focus. Nothing happens without an attached editor.
     */
    public void onInsetsChanged(int imeHeight, boolean hardKeyboard) {
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner;
        TabletEditorFragment editorFragment = activity.editorFragment;
        if (editorFragment != null && editorFragment.isAdded()) {
            editorFragment.updateKeyboardState(imeHeight, hardKeyboard, activity.keyboardView.hasFocus());
        }
    }
}

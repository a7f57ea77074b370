package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.util.Consumer;

import co.renbevio.android.activities.wm_TableActivity;

import app.editor.ui.KeyboardHeightListener;

/**
 * Adjusts the table screen as the soft keyboard opens or closes (position 1), and takes the table
 * the page hands back: position 0 when closing, position 2 when saving.
 */
public final class TableToggleListener implements KeyboardHeightListener, Consumer<String> {
    public final int position;
    public final wm_TableActivity activity;

    public TableToggleListener(wm_TableActivity activity, int position) {
        this.position = position;
        this.activity = activity;
    }

    @Override
    public void onKeyboardHeightChanged(int height, boolean opening) {
        wm_TableActivity activity2 = this.activity;

        // While opening with the input focused, the view adjusts at once and the spacer reset is
        // skipped.
        if (opening && activity2.inputView.isFocused()) {
            activity2.adjustForKeyboard(height);
            return;
        }

        // Height 0 means the keyboard has closed.
        if (height == 0) {
            if (activity2.keyboardSpacer != null) {
                activity2.keyboardSpacer.setVisibility(View.GONE);
                // The cast requires the spacer's parent to be a LinearLayout.
                LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) activity2.keyboardSpacer.getLayoutParams();

                // Params are only reapplied when the height actually changes, which avoids a
                // needless layout request.
                if (viewParams.height != 0) {
                    viewParams.height = 0;
                    activity2.keyboardSpacer.setLayoutParams(viewParams);
                }
            }

            activity2.contentLayout.requestLayout();
        }
        else {
            int TOGGLE_VISIBILITY_TOUGHT = wm_TableActivity.DEFAULT_FLAG;
            activity2.adjustForKeyboard(height);
        }
    }

    /**
     * A null table means the page could not be read: closing then goes ahead, saving does nothing.
     */
    @Override
    public void accept(String tableJson) {
        wm_TableActivity activity = this.activity;
        switch (position) {
            case 0:
                // An unchanged table closes at once; a changed one asks whether to keep editing.
                if (tableJson != null && activity.isChanged(tableJson)) {
                    activity.hasUnsavedChanges = true;
                    activity.runOnUiThread(new TableRunnable(activity, 1));
                } else {
                    activity.runOnUiThread(new TableRunnable(activity, 2));
                }
                return;
            default:
                if (tableJson != null) {
                    activity.runOnUiThread(new TableRunnable(activity, 0));
                    activity.saveTable(tableJson);
                }
                return;
        }
    }
}

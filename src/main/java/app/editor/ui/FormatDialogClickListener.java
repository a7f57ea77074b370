/*
 * Handles clicks in the format dialog: mode 0 only dismisses it. Any other mode saves the three
 * switch states as "1" or "0" under their format keys, asks the attached activity's editor to
 * reformat, and then dismisses.
 */
package app.editor.ui;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;

import app.sync.SheetDatabase;

public final class FormatDialogClickListener
implements View.OnClickListener {
    public final int mode;
    public final FormatDialogFragment dialog;

    public FormatDialogClickListener(FormatDialogFragment formatDialogFragment, int n) {
        this.mode = n;
        this.dialog = formatDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                this.dialog.dismiss();
                return;
            }
            default: {
                SheetDatabase.getInstance().setInfo(this.dialog.removeSpacesSwitch.isChecked() ? "1" : "0", "format_remove_spaces");
                SheetDatabase.getInstance().setInfo(this.dialog.removeEmptyLinesSwitch.isChecked() ? "1" : "0", "format_remove_empty_lines");
                SheetDatabase.getInstance().setInfo(this.dialog.insertEmptyLinesSwitch.isChecked() ? "1" : "0", "format_insert_empty_lines");
                // Reformatting needs both a callback and a live editor, though the settings are
                // saved either way; reformatSpans takes remove-empty-lines, insert-empty-lines,
                // remove-spaces, an order different from the saves above.
                if (this.dialog.callback != null) {
                    boolean bl = this.dialog.removeEmptyLinesSwitch.isChecked();
                    boolean bl2 = this.dialog.insertEmptyLinesSwitch.isChecked();
                    boolean bl3 = this.dialog.removeSpacesSwitch.isChecked();
                    wm_Editor editor = this.dialog.callback.activity.editor;
                    if (editor != null) {
                        editor.reformatSpans(bl, bl2, bl3);
                    }
                }
                this.dialog.dismiss();
                return;
            }
        }
    }
}

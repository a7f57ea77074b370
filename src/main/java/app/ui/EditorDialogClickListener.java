/*
 * Selects an editor's whole content and then applies a backspace or an enter action to it, in
 * response to a dialog button. The mode given at construction decides how owner is cast: mode 0
 * reads the editor from a wm_EditorActivity, and any other mode reads it from a
 * TabletEditorFragment. The owner passed in must match the mode, or the cast throws a
 * ClassCastException. Both branches run the same steps in the same order.
 */
package app.ui;

import android.content.DialogInterface;

import app.ui2.TabletEditorFragment;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_Editor;

public final class EditorDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final boolean isBackspace;

    public EditorDialogClickListener(Object owner, boolean isBackspace, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.isBackspace = isBackspace;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        int mode = this.mode;
        boolean isBackspace = this.isBackspace;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                wm_Editor editor = ((wm_EditorActivity) owner).editor;
                editor.hasFocusPending = true;
                // isSelectingAll is raised only while setSelectionSafe selects from 0 to
                // content.length(), and it is cleared again before onBackspace or onEnter runs on
                // that selection.
                editor.isSelectingAll = true;
                editor.setSelectionSafe(0, editor.content.length());
                editor.isSelectingAll = false;
                if (isBackspace) {
                    editor.onBackspace();
                    return;
                } else {
                    editor.onEnter();
                    return;
                }
            default:
                // Any mode other than 0 lands here, so a second mode value must still pass a
                // TabletEditorFragment as owner.
                wm_Editor fragmentEditor = ((TabletEditorFragment) owner).editor;
                fragmentEditor.hasFocusPending = true;
                fragmentEditor.isSelectingAll = true;
                fragmentEditor.setSelectionSafe(0, fragmentEditor.content.length());
                fragmentEditor.isSelectingAll = false;
                if (isBackspace) {
                    fragmentEditor.onBackspace();
                    return;
                } else {
                    fragmentEditor.onEnter();
                    return;
                }
        }
    }
}

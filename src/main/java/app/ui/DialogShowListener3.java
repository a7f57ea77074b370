/*
 * Prepares an AlertDialog once it is shown, for the screen that built it; mode chooses how target
 * is cast: 0 for wm_EditorActivity, 1 for TabletEditorFragment, and anything else for
 * GroupFragment. Each branch first sets focus or the button state. It then passes the negative
 * button through UiHelpers.colorDialogButton and sets the text colour of the returned view from
 * the default theme. A target of the wrong type for its mode fails the cast with
 * ClassCastException when the dialog appears.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;
import app.ui2.GroupFragment;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object target;
    public final AlertDialog dialog;

    public DialogShowListener3(Object target, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int mode = this.mode;
        Object target = this.target;
        AlertDialog alertDialog = this.dialog;
        switch (mode) {
            case 0: {
                wm_EditorActivity activity = (wm_EditorActivity) target;
                activity.show_keyboard(activity.editor);
                // getButton(-2) is DialogInterface.BUTTON_NEGATIVE, and the same negative button
                // is coloured in every branch.
                Button button = alertDialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                break;
            }
            case 1: {
                TabletEditorFragment fragment = (TabletEditorFragment) target;
                fragment.focusView(fragment.editor);
                Button button = alertDialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                break;
            }
            default: {
                GroupFragment groupFragment = (GroupFragment) target;
                // The check sees the field's text only as it stands when the dialog opens. For "
                // " the first loop reaches start 3 = length, the second loop is skipped, name is
                // "" and the positive button starts disabled.
                String input = groupFragment.nameInput.getText().toString();
                int start = 0;
                int length = input.length();
                // The positive button is enabled only for a name that is not blank
                while (start < length) {
                    int codePointAt = input.codePointAt(start);
                    if (!Character.isWhitespace(codePointAt)) {
                        break;
                    }
                    start += Character.charCount(codePointAt);
                }
                while (length > start) {
                    int codePointBefore = Character.codePointBefore(input, length);
                    if (!Character.isWhitespace(codePointBefore)) {
                        break;
                    }
                    length -= Character.charCount(codePointBefore);
                }
                String name = input.substring(start, length);
                // getButton(-1) is BUTTON_POSITIVE. Whitespace here follows
                // Character.isWhitespace, so a name made only of U+00A0 no-break spaces is kept
                // and enables the button.
                alertDialog.getButton(-1).setEnabled(!TextUtils.isEmpty(name));
                Button button = alertDialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertDialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                break;
            }
        }
    }
}

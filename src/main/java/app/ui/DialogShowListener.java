/*
 * Colors the buttons of an AlertDialog once it is shown, choosing one of a few button patterns by
 * an integer type fixed at construction. The listener keeps its own reference to the dialog and
 * ignores the DialogInterface handed to onShow, so it must be attached to the same dialog it was
 * built with. Most types pass the negative button plus the positive id to
 * UiHelpers.colorDialogButton and give the Button it returns the theme's dialog button color.
 * Types 2, 18 and 25 swap the two buttons, type 6 adds the neutral id in a second call, and type 0
 * colors only the positive button directly.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

/**
 * As a DialogInterface.OnShowListener it is registered with setOnShowListener and runs each time
 * the dialog is shown, so a dialog shown again is colored again.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener{
    // Selects which handler below runs.
    public final int type;
    /**
     * Held from construction so every case can reach getButton and hand the dialog on to the
     * helper; it must be non-null by the time the dialog shows.
     */
    public final AlertDialog dialog;

    /**
     * Nothing here checks type; a value outside 0 to 28 is accepted and later handled by the
     * default branch.
     */
    public DialogShowListener(AlertDialog alertdialog, int type) {
        this.type = type;
        this.dialog = alertdialog;
    }

    /**
     * Runs after the dialog is shown, when AlertDialog has already created its button views;
     * getButton returns null before that, so the coloring cannot move to construction time.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int type = this.type;
        AlertDialog alertdialog = this.dialog;
        // Each case returns on its own. A type with no case of its own, such as 29 or -1, falls to
        // default, which runs the negative-then-positive pattern.
        switch (type) {
            case 0: {
                int defaultValue = wm_EditorActivity.defaultValue;
                // Only the positive button is colored here, with no helper call, so the dialog
                // must have a positive button: getButton returns null otherwise and setTextColor
                // would throw. The theme is fetched from ThemeManager at show time, so a theme
                // switched before the dialog appears is the one used.
                alertdialog.getButton(-1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 1: {
                int defaultValue = wm_EditorActivity.defaultValue;
                // The negative button, the dialog and the positive id go into UiHelpers.colorDialogButton. The Button it
                // returns is the one given the color.
                Button button = alertdialog.getButton(-2);
                // The helper and the final setTextColor both use defaultTheme as read at this
                // moment, and the color is applied only after the helper has returned.
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 2: {
                int defaultValue = wm_EditorActivity.defaultValue;
                // Case 2 reverses case 1: the positive button is looked up and passed in, and the
                // negative id goes to the helper.
                Button button = alertdialog.getButton(-1);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -2).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 3: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                // Cases 3 to 5 and 7 to 12 run exactly the steps of case 1. Editing one of them
                // changes only the dialogs built with that type, so a change meant for all of them
                // must be repeated in each.
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 4: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 5: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 6: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                // Case 6 chains a second UiHelpers.colorDialogButton call on the first result with the neutral id -3.
                // The neutral button does not exist unless the dialog was built with one.
                Button positiveButton = androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1);
                // The Button returned by the first call becomes the button argument of the second,
                // so the buttons are handed on in the order negative, positive, neutral. Only the
                // Button the second call returns gets setTextColor here.
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, positiveButton, alertdialog, -3).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 7: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 8: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 9: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 10: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 11: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 12: {
                int defaultIndex = wm_MainActivity.defaultIndex;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 13: {
                int defaultCode = wm_MuseActivity.DEFAULT_CODE;
                // Cases 13 to 17, 19 to 24 and 26 to 28 also repeat the negative-then-positive
                // steps of case 1.
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 14: {
                int defaultZero = wm_PasswordForgotActivity.defaultZero;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 15: {
                int defaultCode = wm_AccountActivity.defaultCode;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 16: {
                int defaultCode = wm_AccountActivity.defaultCode;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 17: {
                int defaultCode = wm_AccountActivity.defaultCode;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 18: {
                int defaultCode = wm_AccountActivity.defaultCode;
                // Case 18, like cases 2 and 25, looks up the positive button and passes the
                // negative id, the opposite of its neighbours 15 to 17.
                Button button = alertdialog.getButton(-1);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -2).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 19: {
                int defaultCode = wm_AccountMoreActivity.defaultCode;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 20: {
                int defaultCode = wm_ChangeLockPasswordActivity.defaultCode;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 21: {
                int defaultCode = wm_ShowActivity.DEFAULT_CODE;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 22: {
                int defaultCode = wm_ShowActivity.DEFAULT_CODE;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 23: {
                int defaultCode = wm_ShowActivity.DEFAULT_CODE;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 24: {
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 25: {
                // Case 25 uses the reversed positive-then-negative order; its neighbours 24 and 26
                // do not.
                Button button = alertdialog.getButton(-1);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -2).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 26: {
                int defaultMode = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 27: {
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            case 28: {
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
            default: {
                // Reached for any type with no case above. The steps match case 1, so an
                // unexpected type still goes through the same coloring instead of being skipped.
                Button button = alertdialog.getButton(-2);
                androidx.savedstate.UiHelpers.colorDialogButton(ThemeManager.getInstance().defaultTheme, button, alertdialog, -1).setTextColor(ThemeManager.getInstance().defaultTheme.getDialogButtonColor());
                return;
            }
        }
    }
}

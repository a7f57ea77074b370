/*
 * Handles button clicks for many unrelated dialogs in one listener, using the action code fixed at
 * construction to pick the behaviour. Most codes either cancel or dismiss the dialog. Codes 6, 7,
 * 9, 11, 23 and 28 make no call on the dialog at all, so whether it closes is left to the dialog's
 * own button handling. The clicked button index passed to onClick is never consulted, so positive,
 * negative and neutral buttons that share one instance behave the same.
 */
package app.ui;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.activities.wm_TableActivity;

public final class DialogButtonClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; it is set once in the constructor and cannot change, so each
     * dialog button needs its own instance with the right code.
     */
    public final int action;

    public DialogButtonClickListener(int i) {
        this.action = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Codes 0 to 28 each have their own case, and any other value, including a negative one,
        // falls through to default and cancels the dialog.
        switch (this.action) {
            case 0: {
                int ignored = wm_AIPrivacyActivity.defaultValue;
                // cancel() runs the dialog's OnCancelListener before dismissing, while dismiss()
                // skips it. Switching a case from one to the other changes whether cancel-side
                // cleanup runs.
                dialogInterface.cancel();
                return;
            }
            case 1:
                // Cases 1, 2 and 24 only dismiss, so no cancel listener fires for these buttons.
                dialogInterface.dismiss();
                return;
            case 2:
                dialogInterface.dismiss();
                return;
            case 3: {
                int ignored = wm_EditorActivity.defaultValue;
                dialogInterface.cancel();
                return;
            }
            case 4: {
                int ignored = wm_EditorActivity.defaultValue;
                dialogInterface.dismiss();
                return;
            }
            case 5: {
                int ignored = wm_EditorActivity.defaultValue;
                dialogInterface.cancel();
                return;
            }
            case 6: {
                int ignored = wm_EditorActivity.defaultValue;
                // The dialog is not touched here. The same holds for cases 7, 9, 11, 23 and 28.
                return;
            }
            case 7: {
                int ignored = wm_EditorInfoActivity.DEFAULT_FLAG;
                return;
            }
            case 8: {
                int ignored = wm_EmailBindActivity.DEFAULT_VALUE;
                dialogInterface.cancel();
                return;
            }
            case 9:
                return;
            case 10: {
                int ignored = wm_LoginActivity.DEFAULT_VALUE;
                dialogInterface.cancel();
                return;
            }
            case 11: {
                int ignored = wm_LoginActivity.DEFAULT_VALUE;
                return;
            }
            case 12: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 13: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 14: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 15: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.dismiss();
                return;
            }
            case 16: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 17: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 18: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 19: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 20: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 21: {
                int ignored = wm_MainActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            case 22: {
                int ignored = wm_PasswordForgotActivity.defaultZero;
                dialogInterface.cancel();
                return;
            }
            case 23: {
                int ignored = wm_PasswordForgotActivity.defaultZero;
                return;
            }
            case 24:
                dialogInterface.dismiss();
                return;
            case 25: {
                int ignored = wm_SheetsActivity.DEFAULT_INDEX;
                dialogInterface.cancel();
                return;
            }
            case 26: {
                int ignored = wm_SheetsActivity.DEFAULT_INDEX;
                dialogInterface.cancel();
                return;
            }
            case 27: {
                int ignored = wm_TableActivity.defaultValue;
                dialogInterface.dismiss();
                return;
            }
            case 28: {
                int ignored = wm_AccountActivity.defaultCode;
                return;
            }
            // Reached for code 29 and above and for negative codes; the dialog is cancelled like
            // most of the numbered cases.
            default: {
                int ignored = wm_AccountActivity.defaultCode;
                dialogInterface.cancel();
                return;
            }
        }
    }

    private final void handleDialogClick(DialogInterface dialogInterface, int i) {
    }
}

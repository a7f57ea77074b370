/*
 * Button handler for dialogs that only need to close, with the kind choosing between cancel and
 * dismiss. Kinds 2, 12, 13, 15 to 19 and 21 call dismiss. Every other kind, including any value
 * outside 0 to 28, calls cancel. On Android, cancel also fires the dialog's OnCancelListener
 * before dismissing, while dismiss does not, so the split matters wherever a dialog reacts to
 * being cancelled.
 */
package app.settings;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed per instance. AccountResultCallback uses kind 2 for its Cancel button, which therefore
     * dismisses without a cancel event.
     */
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // No branch looks at which, so the dialog closes the same way whichever button this
        // listener is attached to.
        switch (this.kind) {
            case 0:
                int defaultCode = wm_AccountActivity.defaultCode;
                dialog.cancel();
                return;
            case 1:
                int defaultCode2 = wm_AccountActivity.defaultCode;
                dialog.cancel();
                return;
            case 2:
                int defaultCode3 = wm_AccountActivity.defaultCode;
                // Dismiss rather than cancel, so no OnCancelListener runs for kind 2, unlike kinds
                // 0 and 1 just above.
                dialog.dismiss();
                return;
            case 3:
                int defaultCode4 = wm_AccountDeleteActivity.defaultCode;
                dialog.cancel();
                return;
            case 4:
                int defaultCode5 = wm_AccountDeleteActivity.defaultCode;
                dialog.cancel();
                return;
            case 5:
                int defaultCode6 = wm_AccountMoreActivity.defaultCode;
                dialog.cancel();
                return;
            case 6:
                int defaultCode7 = wm_ChangeLockPasswordActivity.defaultCode;
                dialog.cancel();
                return;
            case 7:
                int defaultCode8 = wm_ChangeLockPasswordActivity.defaultCode;
                dialog.cancel();
                return;
            case 8:
                int DEFAULT_CODE = wm_InviteActivity.DEFAULT_CODE;
                dialog.cancel();
                return;
            case 9:
                int DEFAULT_CODE2 = wm_ShowActivity.DEFAULT_CODE;
                dialog.cancel();
                return;
            case 10:
                int DEFAULT_CODE3 = wm_ShowActivity.DEFAULT_CODE;
                dialog.cancel();
                return;
            case 11:
                int defaultFlag = wm_SubscribeActivity.DEFAULT_FLAG;
                dialog.cancel();
                return;
            case 12:
                // Kinds 12 and 13 dismiss while kind 14 below cancels, so neighbouring kind
                // numbers are not interchangeable.
                dialog.dismiss();
                return;
            case 13:
                dialog.dismiss();
                return;
            case 14:
                dialog.cancel();
                return;
            case 15:
                dialog.dismiss();
                return;
            case 16:
                dialog.dismiss();
                return;
            case 17:
                dialog.dismiss();
                return;
            case 18:
                dialog.dismiss();
                return;
            case 19:
                dialog.dismiss();
                return;
            case 20:
                // Kind 20 cancels even though kinds 19 and 21 on either side of it dismiss.
                dialog.cancel();
                return;
            case 21:
                dialog.dismiss();
                return;
            case 22:
                int defaultValue = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 23:
                int defaultValue2 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 24:
                int defaultValue3 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 25:
                int defaultValue4 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 26:
                int defaultValue5 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 27:
                int defaultValue6 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            case 28:
                int defaultValue7 = wm_Tablet_MainActivity.defaultValue;
                dialog.cancel();
                return;
            default:
                int defaultValue8 = wm_Tablet_MainActivity.defaultValue;
                // Catches kind 29 and above and every negative kind, behaving like kinds 22 to 28.
                dialog.cancel();
                return;
        }
    }
}

/*
 * Button listener for alert dialogs that closes the dialog by calling cancel or dismiss, chosen by
 * the action code given at construction.
 */
package app.ui2;

import android.content.DialogInterface;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;

/**
 * 关闭弹窗
 */
public final class DialogCloseListener implements DialogInterface.OnClickListener {

	public final int action;

	public DialogCloseListener(int action) {
		this.action = action;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Codes 2, 14, 15 and any code not listed call dismiss. Codes 0, 1, 3, 4 and 6 to 13 call
		// cancel, which on the platform dialog also fires a registered cancel listener before the
		// dialog goes away.
		switch (action) {
			case 0: {
				int code = wm_Tablet_MainActivity.requestCode;
				dialog.cancel();
				break;
			}
			case 1:
				dialog.cancel();
				break;
			case 2:
			case 14:
			case 15:
				dialog.dismiss();
				break;
			case 3:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				dialog.cancel();
				break;
			case 4: {
				int code = wm_Tablet_SettingsActivity.requestCode;
				dialog.cancel();
				break;
			}
			case 5: {
				int code = wm_Tablet_SettingsActivity.requestCode;
				break;
			}
			case 6:
			case 7:
				dialog.cancel();
				break;
			case 8:
				dialog.cancel();
				break;
			default: {
				int code = wm_Tablet_TableActivity.requestCode;
				dialog.dismiss();
				break;
			}
		}
	}
}

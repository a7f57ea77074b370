/*
 * Dialog key listener that reports the back key as handled, so a back press never reaches the
 * dialog's own handling; every other key passes through.
 */
package app.webview;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
	public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}

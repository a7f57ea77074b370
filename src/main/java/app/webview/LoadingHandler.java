/*
 * Main-looper handler that, for any message, posts a dismiss step for the holder's loading dialog
 * to the activity's UI thread. It ignores the message's contents.
 */
package app.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class LoadingHandler extends Handler {
	public final DialogHolder holder;

	public LoadingHandler(DialogHolder dialogHolder, Looper looper) {
		super(looper);
		this.holder = dialogHolder;
	}

	public final void dispatchMessage(Message message) {
		Activity activity = this.holder.activity;
		// Nothing is posted when the holder has no activity.
		if(activity != null) {
			activity.runOnUiThread(new ProgressDialogRunner(this.holder, 1));
		}

	}
}

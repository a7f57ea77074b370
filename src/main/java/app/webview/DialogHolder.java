/*
 * Shared state for one loading dialog: its activity, the dialog created lazily on first show, and
 * a main-looper handler that dismisses it.
 */
package app.webview;

import android.app.Activity;
import android.os.Looper;

public final class DialogHolder {
	public final Activity activity;
	public final String title;
	public final LoadingHandler handler = new LoadingHandler(this, Looper.getMainLooper());
	public LoadingDialog dialog = null;

	public DialogHolder(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
	}
}

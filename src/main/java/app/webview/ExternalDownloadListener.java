/*
 * Hands each WebView download URL to whichever app handles a VIEW intent. If starting that
 * activity throws, it shows a short toast instead.
 */
package app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

public final class ExternalDownloadListener implements DownloadListener {
	public final Context context;

	public ExternalDownloadListener(Context context) {
		this.context = context;
	}

	public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
		try {
			Uri parse = Uri.parse(str);
			Intent intent = new Intent("android.intent.action.VIEW", parse);
			intent.setFlags(268435456);
			this.context.startActivity(intent);
		} catch (Throwable unused) {
			Toast.makeText(this.context, "No app found to open this download", Toast.LENGTH_SHORT).show();
		}
	}
}

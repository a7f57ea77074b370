/*
 * Dialog button handler for refusing an SSL error. It cancels the pending SslErrorHandler so the
 * page does not load, then logs a "SSLDenied" net event against the controller's page info.
 * Finally it refreshes the cached device value and finishes the activity.
 */
package app.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import app.paysdk.SslRunnable;
import deviceinfo.DeviceInfoHelper;
import app.paymonitor.BizLogger;

public final class SslDeniedClickListener implements android.content.DialogInterface.OnClickListener {
	public final SslRunnable state;

	public SslDeniedClickListener(SslRunnable sslRunnable) {
		this.state = sslRunnable;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		((SslErrorHandler) this.state.handler).cancel();
		BizLogger.logEvent(((WebPageController) this.state.owner).pageInfo, "net", "SSLDenied", "2");
		DeviceInfoHelper.cachedUtdid = DeviceInfoHelper.getResultString();
		((Activity) this.state.activity).finish();
	}
}

/*
 * Chrome client shared by several screens; mode picks both the behaviour and the type that owner
 * is cast to. Mode 0 drives a WebPageHost and its controller, mode 1 a help activity, and mode 2
 * and the default two subscribe activities. In mode 0, a JS prompt starting with "<head>" and
 * containing "sdk_result_code:" makes the controller's activity finish, progress drives the host's
 * bar, and page titles update the controller's title bar. The other modes use the default prompt
 * and title handling and only mirror progress.
 */
package app.webview;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class PageChromeClient extends WebChromeClient {
	public final int mode;
	public final KeyEvent.Callback owner;

	public PageChromeClient(KeyEvent.Callback callback, int i) {
		this.mode = i;
		this.owner = callback;
	}

	public boolean onJsPrompt(WebView webView, String str, String str2, String str3, JsPromptResult jsPromptResult) {
		switch (this.mode) {
			case 0:
				WebPageController controller = ((WebPageHost) this.owner).getController();
				// Host and controller access is synchronized on the controller, as in the title
				// handler and the refresh listener.
				synchronized (controller) {
					if (str2.startsWith("<head>") && str2.contains("sdk_result_code:")) {
						Runnable action = new DeferredAction(0, controller);
						controller.activity.runOnUiThread(action);
					}

					// Every prompt is cancelled in mode 0, so the page gets no input back, and
					// returning true keeps the default prompt dialog from showing.
					jsPromptResult.cancel();
				}

				return true;
			default:
				return super.onJsPrompt(webView, str, str2, str3, jsPromptResult);
		}
	}

	public final void onProgressChanged(WebView webView, int i) {
		boolean defaultLoading = true;
		switch (this.mode) {
			case 0:
				WebPageHost host = (WebPageHost) this.owner;
				if (host.isProgressEnabled()) {
					// The bar hides early, above 90: for example, 95 hides it, while 60 makes it
					// visible again if hidden and sets it to 60.
					if (i > 90) {
						host.getProgressBar().setVisibility(View.INVISIBLE);
					} else {
						if (host.getProgressBar().getVisibility() == View.INVISIBLE) {
							host.getProgressBar().setVisibility(View.VISIBLE);
						}

						host.getProgressBar().setProgress(i);
					}
				} else {
					// With progress disabled, the bar is removed from the layout rather than only
					// hidden.
					host.getProgressBar().setVisibility(View.GONE);
				}
				break;
			case 1:
				super.onProgressChanged(webView, i);
				wm_HelpActivity activity = (wm_HelpActivity) this.owner;
				activity.progressBar.setProgress(i);
				// The help bar stays visible until progress reaches exactly 100.
				if (i == 100) {
					activity.progressBar.setVisibility(View.GONE);
				} else {
					activity.progressBar.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				super.onProgressChanged(webView, i);
				wm_SubscribeActivity activity2 = (wm_SubscribeActivity) this.owner;
				// Loading is true for every progress value except 100.
				boolean flag = i == 100 ? false : defaultLoading;
				int defaultFlag = wm_SubscribeActivity.DEFAULT_FLAG;
				activity2.setLoading(flag);
				break;
			default:
				super.onProgressChanged(webView, i);
				wm_Tablet_SettingsSubscribeActivity activity3 = (wm_Tablet_SettingsSubscribeActivity) this.owner;
				boolean loading = i == 100 ? false : defaultLoading;
				int defaultValue = wm_Tablet_SettingsSubscribeActivity.defaultValue;
				activity3.setLoadingVisible(loading);
		}

	}

	public void onReceivedTitle(WebView webView, String str) {
		switch (this.mode) {
			case 0:
				WebPageHost host = (WebPageHost) this.owner;
				WebPageController controller = host.getController();
				synchronized (controller) {
					// Titles that look like addresses are skipped: one starting with "http", or
					// one the current URL ends with, such as a page titled by its file name.
					if (!str.startsWith("http") && !host.getUrl().endsWith(str)) {
						controller.titleBar.getTitle().setText(str);
					}
				}
				break;
			default:
				super.onReceivedTitle(webView, str);
		}

	}
}

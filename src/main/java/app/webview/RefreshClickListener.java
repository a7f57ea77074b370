/*
 * Click handler for a page host's retry and refresh buttons. It disables the clicked view and
 * re-enables it 256 ms later through DeferredAction kind 1. Retry asks the controller to refresh
 * the page, while refresh reloads the WebView and hides the refresh button.
 */
package app.webview;

import android.view.View;

public final class RefreshClickListener implements View.OnClickListener {
	public final WebPageHost layout;

	public RefreshClickListener(WebPageHost webPageHost) {
		this.layout = webPageHost;
	}

	public final void onClick(View view) {
		WebPageCallback callback = this.layout.getController();
		// Clicks are ignored entirely while the host has no controller.
		if(callback != null) {
			view.setEnabled(false);
			WebPageHost.handler.postDelayed(new DeferredAction(1, view), 256L);
			WebPageHost host = this.layout;
			// Views other than these two buttons are only disabled and re-enabled.
			if(view == host.getRetryButton()) {
				WebPageController controller = (WebPageController) callback;
				synchronized(controller) {
					controller.refreshPage();
				}
			} else if(view == host.getRefreshButton()) {
				synchronized((WebPageController) callback) {
					host.getWebView().reload();
					host.getRefreshButton().setVisibility(View.INVISIBLE);
				}
			}
		}

	}
}

/*
 * At the end of an animation, removes the page host from its controller and tells the title bar
 * which URL's view went away. It then clears the controller's loading flag.
 */
package app.webview;

import android.view.animation.Animation;

public final class ViewRemovalAnimationListener extends BaseAnimationListener {
	public final WebPageHost layout;
	public final WebPageController owner;
	public final String url;

	public ViewRemovalAnimationListener(WebPageController owner, WebPageHost webPageHost, String str) {
		this.owner = owner;
		this.layout = webPageHost;
		this.url = str;
	}

	public final void onAnimationEnd(Animation animation) {
		this.owner.removeView(this.layout);
		this.owner.titleBar.onViewRemoved(this.url);
		this.owner.loading = false;
	}
}

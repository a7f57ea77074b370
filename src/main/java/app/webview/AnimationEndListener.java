/*
 * Reacts to the end of an animation by first notifying the page host that its animation finished,
 * then clearing the owning controller's loading flag.
 */
package app.webview;

import android.view.animation.Animation;

public final class AnimationEndListener extends BaseAnimationListener {
	public final WebPageHost layout;
	public final WebPageController owner;

	public AnimationEndListener(WebPageController owner, WebPageHost webPageHost) {
		this.owner = owner;
		this.layout = webPageHost;
	}

	public final void onAnimationEnd(Animation animation) {
		this.layout.onAnimationFinished();
		this.owner.loading = false;
	}
}

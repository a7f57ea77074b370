/*
 * Animation listener base whose start and repeat callbacks are final and empty, leaving subclasses
 * to supply only onAnimationEnd.
 */
package app.webview;

import android.view.animation.Animation;

public abstract class BaseAnimationListener implements Animation.AnimationListener {
	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}

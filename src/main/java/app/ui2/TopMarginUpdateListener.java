/*
 * Moves the subscribe settings activity's containerLayout by writing each animated integer as its
 * top margin. Both action codes run the same steps. SubscribeStartRunnable pairs this listener
 * with an animator running from the screen height down to 0.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

/**
 * Applies each animated value as the panel view's top margin. containerLayout must carry FrameLayout
 * params, or the cast fails.
 */
public final class TopMarginUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int action;
    public final wm_Tablet_SettingsSubscribeActivity activity;

    public TopMarginUpdateListener(wm_Tablet_SettingsSubscribeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (action) {
            case 0: {
                int defValue = wm_Tablet_SettingsSubscribeActivity.initialHeight;
                // The cast assumes an integer animator such as one from ValueAnimator.ofInt; an
                // animator producing floats would fail here.
                int topMargin = (Integer) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.containerLayout.getLayoutParams();
                layoutParams.topMargin = topMargin;
                // setLayoutParams is called again after the change so the view lays itself out
                // with the new margin; editing the params object alone does not trigger a new
                // layout.
                activity.containerLayout.setLayoutParams(layoutParams);
                break;
            }
            default: {
                int defValue = wm_Tablet_SettingsSubscribeActivity.initialHeight;
                int topMargin = (Integer) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.containerLayout.getLayoutParams();
                layoutParams.topMargin = topMargin;
                activity.containerLayout.setLayoutParams(layoutParams);
                break;
            }
        }
    }
}

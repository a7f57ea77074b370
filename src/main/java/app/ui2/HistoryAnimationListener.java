/*
 * Animator update listener that moves the history activity's container. On each frame it writes
 * the animated int to the container's FrameLayout top margin and reapplies the params. Both mode
 * branches do the same thing.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

public final class HistoryAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final wm_Tablet_HistoryActivity activity;

    public HistoryAnimationListener(wm_Tablet_HistoryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0 -> {
                // Throws NullPointerException right away if the activity is null.
                activity.getClass();
                // The cast needs an int animator, such as ValueAnimator.ofInt; a float animator
                // throws ClassCastException. The container's params must be
                // FrameLayout.LayoutParams.
                int offset = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) activity.container.getLayoutParams();
                layoutParams.topMargin = offset;
                // Reassigning the params makes the view lay out again with the new margin.
                activity.container.setLayoutParams(layoutParams);
            }
            default -> {
                activity.getClass();
                int marginTop = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = activity.container.getLayoutParams();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
                layoutParams.topMargin = marginTop;
                activity.container.setLayoutParams(layoutParams);
            }
        }
    }
}

/*
 * Runs one of two start-up jobs on the subscribe settings activity, picked by the action code.
 * Code 0 slides the activity's container into place by animating its top margin from the screen
 * height to 0. Any other code starts repeating refresh work on the activity's timer.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.wm_Application;
import app.settings.RefreshTask;

public final class SubscribeStartRunnable implements Runnable {

    public final int action;
    public final wm_Tablet_SettingsSubscribeActivity activity;

    public SubscribeStartRunnable(wm_Tablet_SettingsSubscribeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                int defValue = wm_Tablet_SettingsSubscribeActivity.initialHeight;

                // Over 200 ms with ease-in-out timing, TopMarginUpdateListener applies each value
                // as the top margin. With a 2000 px screen height, the margin passes about 1000 px
                // at the midpoint and ends at 0. SettingsAnimatorListener2 receives the
                // animation's start and end events.
                ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0);
                animator.setDuration(200);
                animator.addUpdateListener(new TopMarginUpdateListener(activity, 0));
                animator.addListener(new SettingsAnimatorListener2(activity, 0));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(animator);
                animatorSet.start();
                break;
            }
            default: {
                // RefreshTask with code 4 is scheduled on the activity's timer with the arguments
                // 0 and 2100 ms.
                activity.timer.schedule(new RefreshTask(4, activity), 0L, 2100L);
                break;
            }
        }
    }
}

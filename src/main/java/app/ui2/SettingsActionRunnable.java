/*
 * Runs one of two actions on the settings activity. Mode 0 plays a 200 ms animation of an int from
 * the screen height down to 0, using settings animator listeners. Any other mode returns RESULT_OK
 * to the caller with a logout extra set to true, then closes the activity with its exit animation.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

public final class SettingsActionRunnable implements Runnable {
    public final int mode;
    public final wm_Tablet_SettingsActivity activity;

    public SettingsActionRunnable(wm_Tablet_SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // For a 2000px screen height, the update listener gets values from 2000 down to 0
                // over 200 ms, eased by the set's interpolator.
                ValueAnimator animator = ValueAnimator.ofInt(
                        wm_Application.getScreenHeight(), 0).setDuration(200);

                animator.addUpdateListener(new SettingsAnimatorUpdateListener(activity, 1));
                animator.addListener(new SettingsAnimatorListener(activity, 0));

                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.play(animator);
                set.start();
                break;
            }
            default: {
                // Throws NullPointerException right away if the activity is null.
                activity.getClass();
                Intent intent = new Intent(activity, wm_Tablet_MainActivity.class);
                intent.putExtra("logout", true);

                // The result is set before exitWithAnimation, so the intent is in place when the
                // activity closes.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.exitWithAnimation();
                break;
            }
        }
    }
}

/*
 * Animator listener for the settings activity, with behavior chosen by kind. Kind 0 makes the
 * activity's container visible as the animation starts. Any other kind finishes the activity once
 * the animation ends. Cancel and repeat do nothing, but Animator.cancel also delivers
 * onAnimationEnd, so a cancelled closing animation still finishes.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class SettingsAnimatorListener implements Animator.AnimatorListener {
    public final int kind;
    public final wm_Tablet_SettingsActivity activity;

    public SettingsAnimatorListener(wm_Tablet_SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // The container stays hidden until the entry animation starts, so it is not seen at rest
        // before moving.
        switch (kind) {
        case 0: {
            activity.container.setVisibility(View.VISIBLE);
            break;
        }
        default: break;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Closing kinds finish only after the final frame, letting the exit motion play out.
        switch (kind) {
        case 0: break;
        default: {
            activity.finish();
            break;
        }
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        switch (kind) {
        case 0: break;
        default: break;
        }
    }
}

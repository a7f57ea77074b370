/*
 * Listens to animations on the subscribe settings screen. Mode 0 serves an opening animation and
 * makes containerLayout visible when it starts. Any other mode serves a closing animation and
 * finishes the activity when it ends. Cancel and repeat events do nothing in either mode.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.NonNull;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class SettingsAnimatorListener2 implements Animator.AnimatorListener {
    private final wm_Tablet_SettingsSubscribeActivity activity;
    private final int mode;

    public SettingsAnimatorListener2(wm_Tablet_SettingsSubscribeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(@NonNull Animator animation) {
        switch (mode) {
            case 0:
                // The container is made visible at the start, so it is on screen for the first
                // animated frame.
                activity.containerLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationEnd(@NonNull Animator animation) {
        switch (mode) {
            case 0:
                break;
            default:
                // The activity finishes only after the animation ends, so the exit animation plays
                // in full first.
                activity.finish();
                break;
        }
    }

    @Override
    public void onAnimationCancel(@NonNull Animator animation) {
        // No-op: Required by interface; no-op implementation is sufficient.
    }

    @Override
    public void onAnimationRepeat(@NonNull Animator animation) {
        // No-op: Required by interface; no-op implementation is sufficient.
    }
}

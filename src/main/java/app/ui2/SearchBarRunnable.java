/*
 * Runs later to toggle parts of the main screen. Mode 0 dims or restores the sheet list's app bar
 * with an animation, and any other mode shows or hides the loading view. For the app bar, true
 * animates from 1 down to 0.3 over 300 ms, and false animates from 0.3 back to 1 over 200 ms.
 * AppBarFadeListener applies each value. Both directions share the fragment's four animator
 * fields, so each run cancels all of them before starting a new one.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class SearchBarRunnable implements Runnable {
    private final wm_Tablet_MainActivity activity;
    private final boolean visible;
    private final int mode;

    public SearchBarRunnable(wm_Tablet_MainActivity activity, boolean visible, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                handleSetSearchVisibility();
                break;
            default:
                handleSetLoadingVisibility();
                break;
        }
    }

    private void handleSetSearchVisibility() {
        SheetFragment fragment = activity.sheetListFragment;
        // Without a sheet list there is no app bar to animate.
        if (fragment == null) {
            return;
        }
        // pendingRefresh holds the last requested state, so a repeated request is dropped and does
        // not restart an animation already running.
        if (fragment.pendingRefresh == visible) {
            return;
        }
        fragment.pendingRefresh = visible;
        // Every running animation is stopped first, so the two directions never drive the app bar
        // at the same time.
        fragment.appBarLayout.clearAnimation();
        if (fragment.fadeAnimatorSet != null) {
            fragment.fadeAnimatorSet.cancel();
        }
        if (fragment.slideAnimator != null) {
            fragment.slideAnimator.cancel();
        }
        if (fragment.animatorSet != null) {
            fragment.animatorSet.cancel();
        }
        if (fragment.fadeAnimator != null) {
            fragment.fadeAnimator.cancel();
        }
        if (visible) {
            fragment.slideAnimator = ValueAnimator.ofFloat(1, 0.3f).setDuration(300);
            fragment.fadeAnimatorSet = new AnimatorSet();
            fragment.fadeAnimatorSet.setInterpolator(new DecelerateInterpolator());
            fragment.fadeAnimatorSet.play(fragment.slideAnimator);
            fragment.fadeAnimatorSet.start();
            // The dimming direction uses AppBarFadeListener mode 1; the restoring direction below
            // uses mode 0.
            fragment.slideAnimator.addUpdateListener(new AppBarFadeListener(fragment, 1));
        } else {
            fragment.fadeAnimator = ValueAnimator.ofFloat(0.3f, 1).setDuration(200);
            fragment.animatorSet = new AnimatorSet();
            fragment.animatorSet.setInterpolator(new DecelerateInterpolator());
            fragment.animatorSet.play(fragment.fadeAnimator);
            fragment.animatorSet.start();
            fragment.fadeAnimator.addUpdateListener(new AppBarFadeListener(fragment, 0));
        }
    }

    private void handleSetLoadingVisibility() {
        if (visible) {
            activity.loadingView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}

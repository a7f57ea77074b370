/*
 * Animator listener whose reaction depends on mode. Modes 0 and 1 do nothing at start and, when
 * the animation ends, call execute() on the AccountActionFactory stored as target if it is
 * non-null. Any other mode makes the tablet editor info view visible at start and does nothing at
 * the end. Cancel and repeat events are ignored.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

public final class ViewAnimatorListener implements Animator.AnimatorListener {
    public final int mode;
    /**
     * Its type depends on mode: an AccountActionFactory, possibly null, for 0 and 1, and a
     * wm_Tablet_EditorInfoView otherwise.
     */
    public final Object target;

    public ViewAnimatorListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private void onAnimationPrepare(Animator animation) {
    }

    private void onAnimationAbort(Animator animation) {
    }

    private void onAnimationPause(Animator animation) {
    }

    private void onAnimationResume(Animator animation) {
    }

    private void onAnimationLoop(Animator animation) {
    }

    private void onAnimationStep(Animator animation) {
    }

    private void onAnimationFrame(Animator animation) {
    }

    private void onAnimationHold(Animator animation) {
    }

    private void onAnimationReverse(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (mode) {
            case 0:
            case 1:
                // 无操作
                break;
            default:
                wm_Tablet_EditorInfoView editorInfoView = (wm_Tablet_EditorInfoView) target;
                // Made visible at the start so the view can be seen while the animation plays.
                editorInfoView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
            case 1:
                // Android calls onAnimationEnd after a cancel as well, so the action also runs
                // when the animation is cut short.
                AccountActionFactory action = (AccountActionFactory) target;
                if (action != null) {
                    action.execute();
                }
                break;

            default:
                // 无操作
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}

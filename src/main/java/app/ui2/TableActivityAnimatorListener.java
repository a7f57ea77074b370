/*
 * Reacts to the table activity's panel animations by mode. In mode 0 the panel becomes visible (0
 * is View.VISIBLE) as the animation starts, so it is shown while it moves in. Any other mode
 * finishes the activity when the animation ends. The cancel and repeat callbacks do nothing.
 * Android's Animator calls onAnimationEnd after a cancel too, so a cancelled closing animation
 * still finishes the activity.
 */
package app.ui2;

import android.animation.Animator;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

public final class TableActivityAnimatorListener implements Animator.AnimatorListener {

   public final wm_Tablet_TableActivity activity;

   public final int mode;

   public TableActivityAnimatorListener(wm_Tablet_TableActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   private void onAnimationCancelPhaseSix(Animator animator) {
   }

   private void onAnimationPhaseFive(Animator animator) {
   }

   private void onAnimationPhaseFour(Animator animator) {
   }

   private void onAnimationPhaseOne(Animator animator) {
   }

   private void onAnimationPhaseTwo(Animator animator) {
   }

   private void onAnimationStartPhaseSix(Animator animator) {
   }

   @Override
   public void onAnimationCancel(Animator animator) {
      int mode = this.mode;
   }

   @Override
   public void onAnimationEnd(Animator animator) {
      switch (this.mode) {
         case 0:
            break;
         default:
            // Runs after the animation, so the panel's exit motion plays before the activity
            // closes.
            this.activity.finish();
      }

   }

   @Override
   public void onAnimationRepeat(Animator animator) {
      int mode = this.mode;
   }

   @Override
   public void onAnimationStart(Animator animator) {
      switch (this.mode) {
         case 0:
            this.activity.panelView.setVisibility(0);
            return;
         default:
            return;
      }
   }
}

/*
 * Ties an export activity to an animation through an integer kind. Kind 0 makes the activity's
 * container visible when the animation starts, and any other kind finishes the activity when it
 * ends. The cancel and repeat callbacks change nothing, and the private ignore methods have empty
 * bodies.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_ExportActivity;

public final class ExportAnimatorListener2 implements Animator.AnimatorListener {
   public final int kind;
   public final wm_Tablet_ExportActivity activity;

   public ExportAnimatorListener2(wm_Tablet_ExportActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   private void ignoreAnimationStart(Animator animator) {
   }

   private void ignoreAnimationEnd(Animator animator) {
   }

   private void ignoreAnimationCancel(Animator animator) {
   }

   private void ignoreAnimationRepeat(Animator animator) {
   }

   private void ignoreReverseStart(Animator animator) {
   }

   private void ignoreReverseEnd(Animator animator) {
   }

   @Override
   public final void onAnimationCancel(Animator animator) {
      int kind = this.kind;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      // Only non-zero kinds finish here, so a kind-0 listener leaves the activity running after
      // its animation.
      switch(this.kind) {
         case 0:
            break;
         default:
            this.activity.finish();
      }

   }

   @Override
   public final void onAnimationRepeat(Animator animator) {
      int kind = this.kind;
   }

   @Override
   public final void onAnimationStart(Animator animator) {
      switch(this.kind) {
         case 0:
            // Showing the container at start rather than at end keeps it visible for the whole
            // animation.
            this.activity.container.setVisibility(View.VISIBLE);
            break;
         default:
      }

   }
}

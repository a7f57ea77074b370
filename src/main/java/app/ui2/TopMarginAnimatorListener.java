/*
 * Moves the table activity's panel up or down by writing each animated value into its top margin,
 * in pixels. For example, values from 0 to 300 lower the panel by 300 pixels over the animation.
 * Both modes do the same thing. The animator must produce Integer values and the panel must use
 * FrameLayout params, or the casts throw.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

public final class TopMarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

   public final wm_Tablet_TableActivity activity;

   public final int mode;

   public TopMarginAnimatorListener(wm_Tablet_TableActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   private void onAnimationUpdatePhaseFive(ValueAnimator animator) {
      int openState = wm_Tablet_TableActivity.openState;
      int topMargin = (Integer)animator.getAnimatedValue();
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.activity.panelView.getLayoutParams();
      layoutParams.topMargin = topMargin;
      // Setting the params again makes the view lay out anew. Changing the margin on the params
      // object alone would not move the panel.
      this.activity.panelView.setLayoutParams(layoutParams);
   }

   private void onAnimationUpdatePhaseFour(ValueAnimator animator) {
      int openState = wm_Tablet_TableActivity.openState;
      int topMargin = (Integer)animator.getAnimatedValue();
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.activity.panelView.getLayoutParams();
      layoutParams.topMargin = topMargin;
      // Same update as the mode-0 path. setLayoutParams triggers the new layout.
      this.activity.panelView.setLayoutParams(layoutParams);
   }

   @Override
   public void onAnimationUpdate(ValueAnimator animator) {
      int mode = this.mode;
      if (mode != 0) {
         this.onAnimationUpdatePhaseFour(animator);
         return;
      }

      this.onAnimationUpdatePhaseFive(animator);
   }
}

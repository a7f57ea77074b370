/*
 * Sets the owning SheetFragment's app bar alpha from a ValueAnimator on every frame, so an
 * animator running between two alpha values fades the bar in or out.
 */
package app.ui2;

import android.animation.ValueAnimator;

public final class AppBarFadeListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final SheetFragment owner;

    public AppBarFadeListener(SheetFragment mainFragment, int kind) {
        this.kind = kind;
        this.owner = mainFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                SheetFragment mainFragment = this.owner;
                mainFragment.getClass();
                // The animator must produce Float values, or this cast throws. Both branches write
                // the value to the app bar in the same way.
                float alpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                mainFragment.appBarLayout.setAlpha(alpha);
                return;
            default:
                SheetFragment mainFragment2 = this.owner;
                mainFragment2.getClass();
                float alpha2 = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                mainFragment2.appBarLayout.setAlpha(alpha2);
                return;
        }
    }
}

/*
 * Applies each animated value as the top margin of the export activity's container, moving it
 * vertically while a ValueAnimator runs. The kind field picks a branch, and both branches perform
 * the same margin update.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_ExportActivity;

public final class ExportAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final wm_Tablet_ExportActivity activity;

    public ExportAnimatorListener(wm_Tablet_ExportActivity target, int type) {
        kind = type;
        activity = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int type = kind;
        wm_Tablet_ExportActivity me;
        switch (type) {
        default:
            me = activity;
            Object v = animation.getAnimatedValue();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) me.container.getLayoutParams();
            // The value is unboxed from Integer, so the animator must produce int values, as one
            // from ValueAnimator.ofInt does. setLayoutParams then requests a new layout.
            lp.topMargin = (int) v;
            me.container.setLayoutParams(lp);
            return;
        case 0:
        }

        me = activity;
        Object v = animation.getAnimatedValue();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) me.container.getLayoutParams();
        lp.topMargin = (int) v;
        me.container.setLayoutParams(lp);
    }
}

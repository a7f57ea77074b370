/*
 * Per-frame listener that slides the lock password activity's container by writing the animator's
 * current integer value into its top margin. Both kinds run identical steps. The animator must
 * produce Integer values and the container's parent must be a FrameLayout, or the casts throw
 * ClassCastException.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

public final class LockPasswordAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final wm_Tablet_SettingsLockPasswordActivity activity;

    public LockPasswordAnimatorUpdateListener(wm_Tablet_SettingsLockPasswordActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
        case 0: {
			Object animatedValue = animation.getAnimatedValue();
			Integer value = (Integer)animatedValue;
			int topMargin = value.intValue();
			android.view.ViewGroup.LayoutParams params = activity.container.getLayoutParams();
			android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams)params;
			// The margin is in pixels. For example, an animator running from 800 to 0 moves the
			// container up from 800 px below its resting top to the top itself.
			layoutParams.topMargin = topMargin;
			// The same params object is passed back because changing topMargin alone does not
			// request a new layout.
			activity.container.setLayoutParams(layoutParams);
            break;
        }
        default: {
			Object animatedValue = animation.getAnimatedValue();
			Integer value = (Integer)animatedValue;
			int topMargin = value.intValue();
			android.view.ViewGroup.LayoutParams params = activity.container.getLayoutParams();
			android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams)params;
			layoutParams.topMargin = topMargin;
			activity.container.setLayoutParams(layoutParams);
            break;
        }
        }
    }
}

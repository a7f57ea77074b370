/*
 * Applies each frame of a ValueAnimator as the left margin of the editor info panel's infoContent
 * view, so the content slides sideways while the animation runs.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

public final class EditorInfoMarginUpdater implements ValueAnimator.AnimatorUpdateListener {
    private final wm_Tablet_EditorInfoView view;
    private final int mode;

    public EditorInfoMarginUpdater(wm_Tablet_EditorInfoView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        switch (mode) {
            case 0:
                handleMarginUpdate(animation);
                break;
            default:
                handleMarginUpdate(animation);
                break;
        }
    }

    private void handleMarginUpdate(@NonNull ValueAnimator animation) {
        // The animator must produce Integer values, for example from ValueAnimator.ofInt, and
        // infoContent must sit in a LinearLayout, or these casts throw.
        int margin = (int) animation.getAnimatedValue();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.infoContent.getLayoutParams();
        params.leftMargin = margin;
        // Setting the params back requests a new layout, which makes the changed margin show.
        view.infoContent.setLayoutParams(params);
    }
}

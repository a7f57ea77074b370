package app.ui2;

import android.animation.Animator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * Listens to the expand arrow's rotation. A folder toggle turns change animations on for its row
 * update; once the arrow has turned they are off again, as GroupFragment sets them up.
 */
public final class RotationAnimatorListener implements Animator.AnimatorListener {
    public final GroupListAdapter adapter;

    public RotationAnimatorListener(GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        RecyclerView recyclerView = adapter.host.recyclerView;
        // The list may be gone when the fragment has been torn down meanwhile.
        if (recyclerView != null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}

/*
 * When an animator ends or is cancelled, turns change animations back off on the host fragment's
 * RecyclerView item animator. Animation repeat and start are ignored.
 */
package app.ui2;

import android.animation.Animator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

public final class ChangeAnimatorListener implements Animator.AnimatorListener {
    public final GroupListAdapter row;


    public ChangeAnimatorListener(GroupListAdapter groupListAdapter) {
        row = groupListAdapter;
    }

    /**
     * Cancel and end both reset the flag, so an interrupted animation cannot leave change
     * animations switched on.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        RecyclerView.ItemAnimator itemAnimator = row.host.recyclerView.getItemAnimator();
        // Throws if the RecyclerView has no item animator. The cast below fails unless that
        // animator is a SimpleItemAnimator.
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        RecyclerView.ItemAnimator itemAnimator = row.host.recyclerView.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}

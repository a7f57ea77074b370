/*
 * Handles a tap on a group row. For an expandable row it rotates the arrow, flips the group's
 * expanded flag in the shared GroupManager model and passes the resulting row removals and
 * insertions to the fragment's adapter. For any other row it selects the item. The position,
 * holder and expandable flag are fixed when the listener is built, so each instance acts on the
 * row it was bound to.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.MainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class ExpandToggleListener implements View.OnClickListener {
    public final GroupListAdapter row;
    public final boolean expandable;
    public final int position;
    public final GroupViewHolder2 views;


    public ExpandToggleListener(GroupListAdapter adapter, boolean isExpandable, int pos,
                                GroupViewHolder2 helper) {
        row = adapter;
        expandable = isExpandable;
        position = pos;
        views = helper;
    }

    @Override
    public void onClick(View v) {
        final GroupListAdapter adapter = row;
        if (expandable) {
            final ImageView arrow = views.expandIcon;
            GroupFragment parentFragment = adapter.host;
            // Taps are ignored while the fragment is busy, before any state changes.
            if (parentFragment.busy) return;
            GroupManager manager = GroupManager.getInstance();
            Group group = manager.getItemAt(position);

            // A group with no children has no rows to show or hide, so it neither rotates nor
            // toggles.
            if (group.children == null || group.children.isEmpty()) return;

            // 动画
            if (group.expanded) {
                // The direction comes from the flag before it is flipped below. Collapsing rotates
                // -90 and expanding rotates +90.
                adapter.animateRotation(arrow, -90f);
            } else {
                adapter.animateRotation(arrow, 90f);
            }

            // The flag must be flipped before flattenAndDiff so the diff reflects the new
            // expansion state.
            group.setExpanded(!group.expanded);

            RecyclerView.ItemAnimator itemAnimator = parentFragment.recyclerView.getItemAnimator();
            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
            parentFragment.adapter.notifyItemChanged(position);

            // The diff is computed even when the check below skips notifications. In that case the
            // result is discarded.
            HashMap<String, ArrayList<Integer>> change = manager.flattenAndDiff();
            if (!parentFragment.busy && parentFragment.mode != 2) {
                // Clearing the pool keeps the inserted rows from reusing recycled holders.
                parentFragment.recyclerView.getRecycledViewPool().clear();

                ArrayList<Integer> delLines = change.get("del");
                ArrayList<Integer> insLines = change.get("ins");
                if (delLines != null) {
                    if (!delLines.isEmpty()) {
                        // Each removed index is followed by a rebind from that index to the end.
                        // With 10 items and pp = 3, positions 3 to 9 (7 rows) are rebound, so
                        // holders that store their position get the current one.
                        for (int i = 0; i < delLines.size(); i++) {
                            int pp = delLines.get(i);

                            parentFragment.adapter.notifyItemRemoved(pp);
                            parentFragment.adapter.notifyItemRangeChanged(pp,
                                    GroupManager.getInstance().items
                                            .size() - pp);
                        }
                    }
                }
                if (insLines != null) {
                    if (!insLines.isEmpty()) {
                        for (int i = 0; i < insLines.size(); i++) {
                            int pp = insLines.get(i);

                            // Insertions use the same tail rebind, counted from the list size
                            // after the diff.
                            parentFragment.adapter.notifyItemInserted(pp);
                            parentFragment.adapter.notifyItemRangeChanged(pp,
                                    GroupManager.getInstance().items
                                            .size() - pp);
                        }
                    }
                }

                // A follow-up update runs 500 ms later, which gives the item animations time to
                // play.
                MainHandler.postDelayed(new UpdateRunnable(parentFragment, 0), 500);
            }

        } else {
            // A row without children acts as a plain selection.
            GroupFragment.selectItem(adapter.host, position);
        }
    }
}

/*
 * Handles a tap on a group row in the main list. When GroupManager's isSyncableUnlocked returns
 * true for the group's guid, the tap goes to the activity's unlock handler and nothing else runs.
 * Otherwise the selectionMode captured at bind time chooses between opening or closing the group's
 * children and the plain group click.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.sheet.Group;
import app.sheet.GroupManager;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Group row click listener — handles locked groups, expanding/collapsing
 * children, and the plain click callback to wm_MainActivity.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ItemListAdapter adapter;
    public final Group item;
    /**
     * Captured when the listener is made and used both to fetch the group and to notify the
     * adapter, so it must still match the row when the tap arrives.
     */
    public final int position;
    /**
     * Fixed at construction and picks the expand path; distinct from the activity's own
     * selectionMode, which is read at click time.
     */
    public final boolean selectionMode;
    public final GroupViewHolder viewHolder;

    public ItemClickListener(ItemListAdapter adapter, Group item, int position,
                             boolean selectionMode, GroupViewHolder viewHolder) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
        this.selectionMode = selectionMode;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        wm_MainActivity a = adapter.activity;
        boolean isLocked = GroupManager.getInstance().isSyncableUnlocked(item.getGuid());
        if (isLocked) {
            wm_MainActivity.onGroupUnlockClicked(a, position);
            return;
        }
        if (selectionMode) {
            final ImageView moreView = viewHolder.moreView;
            // While the activity is in selection or sort mode, a tap on this path does nothing.
            boolean inSpecialMode = a.selectionMode || a.sortMode;
            if (!inSpecialMode) {
                // The group is read again by position rather than taken from the bound item, so
                // the toggle applies to whatever sits at that index now.
                Group group = GroupManager.getInstance().getItemAt(position);
                ArrayList children = group.children;
                // A group with no children ignores the tap.
                if (children != null && !children.isEmpty()) {
                    boolean expanded = !group.expanded;
                    group.setExpanded(expanded);
                    RecyclerView.ItemAnimator anim = a.groupView.getItemAnimator();
                    // Throws NullPointerException if the list has no item animator, before the
                    // cast to SimpleItemAnimator.
                    Objects.requireNonNull(anim);
                    ((SimpleItemAnimator) anim).setSupportsChangeAnimations(true);
                    // The toggled row is redrawn first, then the diff from flattenAndDiff is
                    // applied so the children appear or disappear.
                    a.adapter.notifyItemChanged(position);
                    wm_MainActivity.applyListChanges(a, GroupManager.getInstance().flattenAndDiff());
                }
            }
        } else {
            wm_MainActivity.onGroupClicked(a, position);
        }
    }
}

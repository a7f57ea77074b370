/*
 * Runs long-press dragging in the group list and, when a row is released, either reorders the
 * dragged group or hands it to GroupManager.moveToFolder with the target. It shares state with the
 * GroupFragment host. onSelectedChanged stores the drag state in mode, chooseDropTarget stores the
 * pointer's y in topOffset, and onMove stores the current target in viewHolder. onChildDraw reads
 * all three to highlight the target during the drag and to commit the change once the finger
 * lifts. onMove swaps GroupManager.items directly, so adapter positions follow that list.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.settings.SettingsHandler;
import app.theme.ThemeManager;

public final class DragSortCallback extends ItemTouchHelper.Callback {
    /**
     * Its fields are read and written by several callbacks. A drop is committed only while
     * host.viewHolder is non-null, and that field is cleared after each commit.
     */
    public final GroupFragment host;
    public DragSortCallback(GroupFragment host) {
        this.host = host;
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {

        // Positions without an item, hidden rows and the listed reserved guids refuse drops, so
        // ItemTouchHelper never offers them as targets.
        int toPosition = target.getAdapterPosition();
        Group targetItem = GroupManager.getInstance().getItemAt(toPosition);
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();

        return targetItem != null && !(targetItem.getGuid().equals("1") && !hasUnsyncedSheets)
                && !GroupManager.getInstance().isHidden(targetItem.getGuid())
                && !targetItem.getGuid().equals("all")
                && !targetItem.getGuid().equals("-")
                && !targetItem.getGuid().equals("2")
                && !targetItem.getGuid().equals("1")
                && !targetItem.getGuid().equals("0")
                && !targetItem.getGuid().equals("fav")
                && !targetItem.getGuid().equals("search");
    }

    @Nullable
    @Override
    public RecyclerView.ViewHolder chooseDropTarget(@NonNull RecyclerView.ViewHolder selected, @NonNull List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // Records the pointer's y for the 50 px proximity checks in onMove and onChildDraw; the
        // default logic still picks the target.
        host.topOffset = curY;
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Resets every visible row, not only the dragged one, because the highlighted target may
        // be any of them.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            child.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
        }

        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int fromPosition = viewHolder.getAdapterPosition();
        Group item = GroupManager.getInstance().getItemAt(fromPosition);
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();

        // Returning 0 makes a row undraggable. This applies to missing items, hidden items,
        // reserved guids and syncable-unlocked groups.
        if (item == null) return 0;
        if (item.getGuid().equals("1") && !hasUnsyncedSheets) return 0;

        if (GroupManager.getInstance().isHidden(item.getGuid())) return 0;

        if (item.getGuid().equals("all")
                || item.getGuid().equals("-")
                || item.getGuid().equals("2")
                || item.getGuid().equals("1")
                || item.getGuid().equals("0")
                || item.getGuid().equals("fav")
                || item.getGuid().equals("search")
                || item.getGuid().equals("muse")
        ) return 0;

        if (GroupManager.getInstance().isSyncableUnlocked(item.getGuid())) return 0;

        // An expanded group is collapsed before the drag starts. flattenAndDiff returns positions
        // under the keys del and ins. Each one is applied as a removal or an insertion plus a
        // range change up to the list end, so the rows after it rebind. For example, deleting
        // position 4 while items holds 10 entries rebinds positions 4 to 9.
        if (item.expanded) {
            item.setExpanded(false);
            host.adapter.notifyItemChanged(viewHolder.getAdapterPosition());

            HashMap<String, ArrayList<Integer>> result = GroupManager.getInstance().flattenAndDiff();
            host.recyclerView.getRecycledViewPool().clear();
            ArrayList<Integer> del = result.get("del");
            ArrayList<Integer> ins = result.get("ins");

            if (del != null && !del.isEmpty()) {
                for (int i = 0; i < del.size(); i++) {
                    int value = del.get(i);
                    host.adapter.notifyItemRemoved(value);
                    host.adapter.notifyItemRangeChanged(value, GroupManager.getInstance().items.size() - value);
                }
            }

            if (ins != null && !ins.isEmpty()) {
                for (int i = 0; i < ins.size(); i++) {
                    int value = ins.get(i);
                    host.adapter.notifyItemInserted(value);
                    host.adapter.notifyItemRangeChanged(value, GroupManager.getInstance().items.size() - value);
                }
            }
        }
        // Only vertical dragging is allowed. The swipe flags are 0, so no row can be swiped and
        // onSwiped does nothing.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return host.busy;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A row that is no longer active while mode is idle (set by onSelectedChanged when the
        // finger lifts) and a target is recorded means the drag has ended, so the change is
        // committed here.
        if (!isCurrentlyActive && host.mode == ItemTouchHelper.ACTION_STATE_IDLE && host.viewHolder != null) {
            int endViewTop = (int) (host.viewHolder.itemView.getY());
            // True when the target's y is at or above the dragged row's. For example, a target at
            // 200 and the dragged row at 260 give -60, so moveToTop is true.
            boolean moveToTop = host.viewHolder.itemView.getY() - viewHolder.itemView.getY() <= 0.0F;

            // Released close to the target row: drop into it as a folder, otherwise reorder.
            if (Math.abs(host.topOffset - endViewTop) < 50) {
                // A missing or syncable-unlocked target cannot receive the group, so only its
                // highlight is cleared.
                Group item = GroupManager.getInstance().getItemAt(host.viewHolder.getAdapterPosition());
                if (item == null || GroupManager.getInstance().isSyncableUnlocked(item.getGuid())) {
                    host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
                }
                else {
                    host.viewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.pressedColor()));

                    int fromPosition_ = viewHolder.getAdapterPosition();
                    int toPosition_ = host.viewHolder.getAdapterPosition();
                    Group item_ = GroupManager.getInstance().getItemAt(fromPosition_);
                    Group item2_ = GroupManager.getInstance().getItemAt(toPosition_);
                    // The move is skipped when either group is the other's parent or either one is
                    // syncable-unlocked.
                    if (item_ != null && item2_ != null && !item_.getGuid().equals(item2_.getParentFolder()) && !item2_.getGuid().equals(item_.getParentFolder()) && !GroupManager.getInstance().isSyncableUnlocked(item_.getGuid()) && !GroupManager.getInstance().isSyncableUnlocked(item2_.getGuid())) {
                        GroupManager.getInstance().moveToFolder(item_.getGuid(), item2_.getGuid(), toPosition_, new SettingsHandler(17));
                    }
                }
            }
            else {
                host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
                // The dragged row's adapter position is read here, after any swaps onMove has made
                // during the drag.
                int fromPosition_ = viewHolder.getAdapterPosition();
                int toPosition_ = host.viewHolder.getAdapterPosition();
                Group item_ = GroupManager.getInstance().getItemAt(fromPosition_);
                Group item2_ = GroupManager.getInstance().getItemAt(toPosition_);
                if (item_ != null && item2_ != null && !GroupManager.getInstance().isSyncableUnlocked(item_.getGuid())) {
                    GroupManager.getInstance().moveItem(item_.getGuid(), item2_.getGuid(), fromPosition_, moveToTop, new SettingsHandler(18));
                }
            }
            // Cleared so that later frames of the settle animation, which call this method again,
            // do not commit a second time.
            host.viewHolder = null;
        }
        else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (host.viewHolder != null) {
                int viewTop = (int) host.viewHolder.itemView.getY();
                // During a drag the target is highlighted only when the pointer is within 50 px of
                // its top, it has a tag, and its group exists and is not syncable-unlocked. For
                // example, topOffset 320 against a row at 300 (distance 20) highlights it; against
                // a row at 240 (distance 80) it does not.
                if (Math.abs(host.topOffset - viewTop) < 50) {
                    if (host.viewHolder.itemView.getTag() != null) {
                        Group item = GroupManager.getInstance().getItemAt(host.viewHolder.getAdapterPosition());
                        if (item == null || GroupManager.getInstance().isSyncableUnlocked(item.getGuid())) {
                            host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
                        }
                        else {
                            host.viewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.pressedColor()));
                        }
                    }
                    else {
                        host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
                    }
                }
                else {
                    host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
                }
            }
        }
        else {
            // Any other state keeps the recorded target highlighted.
            if (host.viewHolder != null) {
                host.viewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.pressedColor()));
            }
        }

        // The default drawing still moves the dragged row by dX and dY.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {

        int toPosition = target.getAdapterPosition();
        Group targetItem = GroupManager.getInstance().getItemAt(toPosition);
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        int fromPosition = current.getAdapterPosition();
        // Only one target is highlighted at a time: the previous one is reset before the new
        // target is stored in host.viewHolder.
        if (host.viewHolder != null) host.viewHolder.itemView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.getListBackgroundColor());
        host.viewHolder = target;
        int viewTop = (int) target.itemView.getY();

        // Hovering within 50 px of the target's top counts as a folder drop, so the rows are not
        // swapped; true still reports the move as handled.
        if (Math.abs(host.topOffset - viewTop) < 50) {
            return true;
        }

        if (targetItem == null || (targetItem.getGuid().equals("1") && !hasUnsyncedSheets) ||
                GroupManager.getInstance().isHidden(targetItem.getGuid()) ||
                targetItem.getGuid().equals("all") ||
                targetItem.getGuid().equals("-") ||
                targetItem.getGuid().equals("2") ||
                targetItem.getGuid().equals("1") ||
                targetItem.getGuid().equals("0") ||
                targetItem.getGuid().equals("fav") ||
                targetItem.getGuid().equals("search") ||
                targetItem.getGuid().equals("muse"))
        return true;

        // Swapping GroupManager.items keeps the adapter's data in line with the rows on screen.
        // GroupManager.moveItem is called only on release, in onChildDraw.
        Collections.swap(GroupManager.getInstance().items, fromPosition, toPosition);
        host.adapter.notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // mode lets onChildDraw tell a released row (ACTION_STATE_IDLE) from an active drag.
        host.mode = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }
}

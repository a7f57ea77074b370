/*
 * Handles drag-to-reorder and drag-into-folder for the group list of wm_MainActivity, driven by an
 * ItemTouchHelper. Dragging works only while the activity's sortMode is on, and reserved guids,
 * hidden rows and isSyncableUnlocked rows cannot be picked up. The callback shares state with the
 * activity: chooseDropTarget stores the dragged row's y in pendingMode, onMove records the current
 * target holder in viewHolder, and onSelectedChanged stores the action state in screenMode.
 * onChildDraw reads all three. When the finger lifts, a target whose y lies within 50 pixels of
 * pendingMode gets a move into that folder, and any other target gets a reorder.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.constraintlayout.core.state.ModeOnlyCallback;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ItemDragCallback extends ItemTouchHelper.Callback {
    public final wm_MainActivity activity;

    public ItemDragCallback(wm_MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only for an existing, non-hidden row whose guid is none of "all", "-", "2",
     * "fav", "1", "0" or "muse".
     */
    public final boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        Group itemAt = GroupManager.getInstance().getItemAt(target.getAdapterPosition());
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        return itemAt != null && (!itemAt.getGuid().equals("1") || hasUnsyncedSheets) && !GroupManager.getInstance().isHidden(itemAt.getGuid()) && !itemAt.getGuid().equals("all") && !itemAt.getGuid().equals("-") && !itemAt.getGuid().equals("2") && !itemAt.getGuid().equals("fav") && !itemAt.getGuid().equals("1") && !itemAt.getGuid().equals("0") && !itemAt.getGuid().equals("muse");
    }

    public final RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder viewHolder, List<RecyclerView.ViewHolder> list, int x, int y) {
        // ItemTouchHelper passes the dragged row's current position as x and y. The y is kept in
        // pendingMode so that onMove and onChildDraw can compare it with a target row's y.
        this.activity.pendingMode = y;
        return super.chooseDropTarget(viewHolder, list, x, y);
    }

    public final void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Once the drag settles, every visible child gets the selectable background back, which
        // removes the highlight colours set during the drag.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(this.activity));
        }
        super.clearView(recyclerView, viewHolder);
    }

    /**
     * Returns 0 (no drag) for each row that must stay put, checked in this order: sort mode off, a
     * missing row, the "1" row without unsynced sheets, reserved guids, hidden rows, then
     * isSyncableUnlocked rows.
     */
    public final int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        wm_MainActivity mainActivity = this.activity;
        if (!mainActivity.sortMode) {
            return 0;
        }
        Group itemAt = GroupManager.getInstance().getItemAt(viewHolder.getAdapterPosition());
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        if (itemAt == null || (itemAt.getGuid().equals("1") && !hasUnsyncedSheets)) {
            return 0;
        }
        if (itemAt.getGuid().equals("all") || itemAt.getGuid().equals("-") || itemAt.getGuid().equals("2") || itemAt.getGuid().equals("fav") || itemAt.getGuid().equals("1") || itemAt.getGuid().equals("0") || itemAt.getGuid().equals("muse")) {
            return 0;
        }
        if (GroupManager.getInstance().isHidden(itemAt.getGuid())) {
            return 0;
        }
        if (GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
            return 0;
        }
        // An expanded row is collapsed before its drag starts. The steps are setExpanded(false), a
        // change notification for the row with change animations enabled, and the re-flattened
        // list's diff applied through applyListChanges.
        if (itemAt.expanded) {
            itemAt.setExpanded(false);
            RecyclerView.ItemAnimator itemAnimator = mainActivity.groupView.getItemAnimator();
            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
            mainActivity.adapter.notifyItemChanged(viewHolder.getAdapterPosition());
            wm_MainActivity.applyListChanges(mainActivity, GroupManager.getInstance().flattenAndDiff());
        }
        // 3 combines ItemTouchHelper.UP (1) and DOWN (2), and 0 allows no swipe directions.
        return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
    }

    public final boolean isLongPressDragEnabled() {
        // This matches the sortMode check at the top of getMovementFlags, so long press starts a
        // drag only in sort mode.
        return this.activity.sortMode;
    }

    /**
     * Runs on every frame of a drag and of the settle animation. The first branch needs the finger
     * lifted, screenMode 0 (idle, set by onSelectedChanged on release) and a target recorded by
     * onMove; it commits either a folder move or a reorder.
     */
    public final void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        wm_MainActivity mainActivity = this.activity;
        if (!isCurrentlyActive && mainActivity.screenMode == 0 && mainActivity.viewHolder != null) {
            int targetY = (int) mainActivity.viewHolder.itemView.getY();
            // targetAbove is true when the target row's y is at or above the dragged row's y, and
            // it is passed to moveItem with the positions.
            boolean targetAbove = mainActivity.viewHolder.itemView.getY() - viewHolder.itemView.getY() <= 0.0f;
            // Example: with pendingMode 400 and a target top of 420, the difference is 20, which
            // is under 50, so the folder path runs. A difference of 50 or more takes the reorder
            // path.
            if (Math.abs(mainActivity.pendingMode - targetY) < 50) {
                Group itemAt = GroupManager.getInstance().getItemAt(mainActivity.viewHolder.getAdapterPosition());
                if (itemAt == null || GroupManager.getInstance().isSyncableUnlocked(itemAt.getGuid())) {
                    mainActivity.viewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
                } else {
                    // The target is highlighted before moveToFolder is tried, and the guard below
                    // can still skip the move.
                    mainActivity.viewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.highlightColor()));
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = mainActivity.viewHolder.getAdapterPosition();
                    Group draggedItem = GroupManager.getInstance().getItemAt(fromPosition);
                    Group targetItem = GroupManager.getInstance().getItemAt(toPosition);
                    // No move is made when the target's parent folder is the dragged item itself,
                    // when the dragged item already belongs to the target folder, or when either
                    // item is an isSyncableUnlocked one.
                    if (draggedItem != null && targetItem != null && !draggedItem.getGuid().equals(targetItem.getParentFolder()) && !targetItem.getGuid().equals(draggedItem.getParentFolder()) && !GroupManager.getInstance().isSyncableUnlocked(draggedItem.getGuid()) && !GroupManager.getInstance().isSyncableUnlocked(targetItem.getGuid())) {
                        GroupManager.getInstance().moveToFolder(draggedItem.getGuid(), targetItem.getGuid(), toPosition, new ModeOnlyCallback(15));
                    }
                }
            } else {
                // Reorder path: the target's background is reset, and moveItem runs unless the
                // dragged row is isSyncableUnlocked. Unlike the folder path, no parent-folder
                // links are checked here.
                mainActivity.viewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = mainActivity.viewHolder.getAdapterPosition();
                Group draggedItem = GroupManager.getInstance().getItemAt(fromPosition);
                Group targetItem = GroupManager.getInstance().getItemAt(toPosition);
                if (draggedItem != null && targetItem != null && !GroupManager.getInstance().isSyncableUnlocked(draggedItem.getGuid())) {
                    GroupManager.getInstance().moveItem(draggedItem.getGuid(), targetItem.getGuid(), fromPosition, targetAbove, new ModeOnlyCallback(16));
                }
            }
            // Clearing the recorded target sends later settle frames to the second branch, where a
            // null target does nothing, so the move is committed only once.
            mainActivity.viewHolder = null;
        } else if (actionState != 2 || mainActivity.viewHolder == null) {
            RecyclerView.ViewHolder target = mainActivity.viewHolder;
            if (target != null) {
                target.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.highlightColor()));
            }
        } else {
            // During an active drag, the target is highlighted only if it is within 50 pixels of
            // pendingMode, carries the position tag set by the adapter, exists and is not
            // isSyncableUnlocked. Otherwise it shows the selectable background.
            int targetY = (int) mainActivity.viewHolder.itemView.getY();
            if (Math.abs(mainActivity.pendingMode - targetY) < 50) {
                if (mainActivity.viewHolder.itemView.getTag() != null) {
                    Group targetItem = GroupManager.getInstance().getItemAt(mainActivity.viewHolder.getAdapterPosition());
                    if (targetItem == null || GroupManager.getInstance().isSyncableUnlocked(targetItem.getGuid())) {
                        mainActivity.viewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
                    } else {
                        mainActivity.viewHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().defaultTheme.highlightColor()));
                    }
                } else {
                    mainActivity.viewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
                }
            } else {
                mainActivity.viewHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
            }
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Always returns true. Each call resets the previous target's background and records the new
     * target, so onChildDraw sees the latest row. Items are swapped only when the target is 50
     * pixels or more from the dragged row and is a movable row. Example: dragging position 3 over
     * position 5 swaps those two entries in GroupManager's items and notifies the adapter of a
     * move from 3 to 5.
     */
    public final boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int toPosition = target.getAdapterPosition();
        Group itemAt = GroupManager.getInstance().getItemAt(toPosition);
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        int fromPosition = viewHolder.getAdapterPosition();
        wm_MainActivity mainActivity = this.activity;
        RecyclerView.ViewHolder previous = mainActivity.viewHolder;
        if (previous != null) {
            previous.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundId(mainActivity));
        }
        mainActivity.viewHolder = target;
        if (Math.abs(mainActivity.pendingMode - ((int) target.itemView.getY())) < 50 || itemAt == null || (itemAt.getGuid().equals("1") && !hasUnsyncedSheets)) {
            return true;
        }
        if (GroupManager.getInstance().isHidden(itemAt.getGuid()) || itemAt.getGuid().equals("all") || itemAt.getGuid().equals("-") || itemAt.getGuid().equals("2") || itemAt.getGuid().equals("fav") || itemAt.getGuid().equals("1") || itemAt.getGuid().equals("0")) {
            return true;
        }
        if (itemAt.getGuid().equals("muse")) {
            return true;
        }
        // The swap edits GroupManager's list directly, and this is the same list the adapter
        // counts and reads, so the notifyItemMoved call must follow it.
        Collections.swap(GroupManager.getInstance().items, fromPosition, toPosition);
        mainActivity.adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // screenMode holds ItemTouchHelper's action state: 2 while dragging and 0 after release.
        // onChildDraw checks for 0 before committing a move.
        this.activity.screenMode = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * This stays empty because getMovementFlags never returns any swipe directions.
     */
    public final void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
    }
}

/*
 * Drag-to-reorder support for the sheet list. Rows move only up or down, and only while the
 * fragment reports it is reorderable. Long-press dragging is off, so a drag must be started
 * explicitly through ItemTouchHelper.startDrag. Each accepted move swaps two entries in
 * SheetManager's sheets list, notifies the fragment's adapter and records the target holder in the
 * fragment. Once the drag is released, onSelectedChanged has stored the idle state, and the next
 * onChildDraw saves the ranks once and clears the recorded holder.
 */
package app.ui2;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Sheet;
import app.sheet.SheetManager;

import java.util.Collections;

public final class ItemDragCallback extends ItemTouchHelper.Callback {
    public final SheetFragment fragment;
    public ItemDragCallback(SheetFragment fragment) {
		this.fragment = fragment;
	}

    @Override
    public final int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning 0 disables both drag and swipe for the row.
        if (!fragment.isReorderable()) {
            return 0;
        }
        // Swipe flags are 0, so ItemTouchHelper never calls onSwiped and it can stay empty.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public final boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Adapter positions index straight into SheetManager's list, so the adapter's rows must
        // line up one to one with the sheets.
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        Sheet sheet_1 = SheetManager.getInstance().getSheetAt(fromPosition);
        Sheet sheet_2 = SheetManager.getInstance().getSheetAt(toPosition);

        boolean swapOperation = false;
        // Without a subscription any two rows may swap. The pinned check below applies only to
        // subscribed accounts.
        if (!app.sync.AccountManager.getInstance().isSubscribed()) {
            fragment.selectedHolder = target;
            // The list is swapped before notifyItemMoved so any rebind during the move already
            // reads the new order.
            Collections.swap(SheetManager.getInstance().sheets, fromPosition, toPosition);
            fragment.sheetAdapter.notifyItemMoved(fromPosition, toPosition);
            swapOperation = true;
        } else if (sheet_1 != null && sheet_2 != null) {
            boolean pinned_1 = sheet_1.pinned;
            boolean pinned_2 = sheet_2.pinned;

            // only sheets on the same side of the pinned boundary may swap
            if ((pinned_1 && pinned_2) || (!pinned_1 && !pinned_2)) {
                fragment.selectedHolder = target;
                Collections.swap(SheetManager.getInstance().sheets, fromPosition, toPosition);
                fragment.sheetAdapter.notifyItemMoved(fromPosition, toPosition);
                swapOperation = true;
            }
        }

        // True tells ItemTouchHelper the move took effect, so it keeps tracking the dragged row
        // from its new position. False leaves the row where it was, as when an unpinned sheet is
        // dropped onto a pinned one.
        return swapOperation;
    }

    @Override
    public final void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // selectedIndex holds the action state, not a position. ACTION_STATE_IDLE here marks the
        // drag as over, which onChildDraw checks.
        fragment.selectedIndex = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public final void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                  int actionState, boolean isCurrentlyActive) {
        // Saves once per drag: the finger is up, the state is idle and a move was accepted.
        // Clearing selectedHolder stops later settle frames from saving again. A drag with no
        // accepted move never sets the holder and saves nothing.
        if (!isCurrentlyActive && fragment.selectedIndex == ItemTouchHelper.ACTION_STATE_IDLE && fragment.selectedHolder != null) {
            int fromPosition = fragment.selectedHolder.getAdapterPosition();
            int toPosition = viewHolder.getAdapterPosition();
            SheetManager.getInstance().saveRanks(new app.ui.ResetSyncTask(2));
            fragment.selectedHolder = null;
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }
}

/*
 * ItemTouchHelper callback that lets the user reorder sheets by dragging vertically. Each move
 * swaps entries directly in SheetManager's sheet list and notifies the fragment's adapter. The
 * fragment's viewHolder and count fields carry drag state between callbacks. Once a drag is
 * released, the new order is saved through SheetManager.saveRanks. Subscribed users can move a
 * sheet only among sheets with the same pinned state, while other users can move it freely.
 */
package app.ui;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.AccountManager;

import java.util.Collections;

public final class SheetDragCallback extends ItemTouchHelper.Callback {
    public final SheetsFragment fragment;

    public SheetDragCallback(SheetsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, drags start only through ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Adapter positions serve as indexes into SheetManager.sheets, so the adapter must list
        // sheets in exactly that order.
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        Sheet startSheet = SheetManager.getInstance().getSheetAt(fromPosition);
        Sheet endSheet = SheetManager.getInstance().getSheetAt(toPosition);
        // 用户已订阅
        if (AccountManager.getInstance().isSubscribed()) {
            // 只允许在同为置顶或同为非置顶的项之间拖拽
            if (startSheet != null && endSheet != null &&
                    ((startSheet.pinned && endSheet.pinned) ||
                            (!startSheet.pinned && !endSheet.pinned))) {
                // Keeping the target holder tells onChildDraw that at least one move happened;
                // each later move overwrites it.
                fragment.viewHolder = target;
                // Swapping at each step keeps the backing list and the adapter in the same order
                // throughout the drag.
                Collections.swap(SheetManager.getInstance().sheets, fromPosition, toPosition);
                fragment.adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            // Returning false leaves the list untouched, so pinned and unpinned sheets stay in
            // separate blocks.
            return false;
        } else {
            fragment.viewHolder = target;
            Collections.swap(SheetManager.getInstance().sheets, fromPosition, toPosition);
            fragment.adapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Records the action state for onChildDraw, which saves ranks only after it has returned
        // to idle.
        fragment.count = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // 允许的操作类型
        int movementFlags;
        // When sorting is not allowed, flags of 0 disable dragging and swiping. Otherwise only up
        // and down drags are allowed and swiping stays off, which is why onSwiped has no work.
        if (!fragment.canSort()) {
            movementFlags = 0;
        } else {
            movementFlags = makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
        }
        return movementFlags;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // 长按松手
        if (!isCurrentlyActive) {
            // 0：空闲；1：滑动；2：拖动
            if (fragment.count == 0 && fragment.viewHolder != null) {
                // 初始位置
                int fromIndex = fragment.viewHolder.getAdapterPosition();
                // 拖拽到的位置
                int toIndex = viewHolder.getAdapterPosition();
                SheetManager.getInstance().saveRanks(new ResetSyncTask(0));
                fragment.viewHolder = null;
            }
        }
        // super applies the item translation, so it must run on every call, including the one that
        // saves.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}

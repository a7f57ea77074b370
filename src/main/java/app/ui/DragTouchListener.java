package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts dragging the touched row on ACTION_DOWN. kind 0 expects a SheetListAdapter with a
 * SheetItemViewHolder, and any other value the tablet app.ui2 pair of the same names.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final int kind;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;

    public DragTouchListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0:
                SheetListAdapter sheetListAdapter = (SheetListAdapter) adapter;
                SheetItemViewHolder sheetItemViewHolder = (SheetItemViewHolder) holder;
                // A drag starts only while the fragment's sortMode is set. The touch is not
                // consumed, so the view still handles it normally.
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        sheetListAdapter.fragment.sortMode) {
                    sheetListAdapter.fragment.touchHelper.startDrag(sheetItemViewHolder);
                }
                break;

            default:
                app.ui2.SheetListAdapter draftAdapter = (app.ui2.SheetListAdapter) adapter;
                app.ui2.SheetItemViewHolder draftItem = (app.ui2.SheetItemViewHolder) holder;
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        draftAdapter.owner.isEditing) {
                    draftAdapter.owner.itemTouchHelper.startDrag(draftItem);
                }
                // This branch consumes every touch, even when the owner is not editing, so the
                // view's own touch handling never runs.
                return true;
        }
        return false;
    }
}

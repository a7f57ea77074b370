/*
 * Handles a tap on one sheet row. In the owning SheetFragment's editing mode it flips the row's
 * pending mark and refreshes the menu and the list. Otherwise it scrolls to the row and opens the
 * sheet by its guid.
 */
package app.ui2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.sheet.Sheet;

public final class ItemClickListener implements View.OnClickListener {

	public final SheetItemViewHolder viewHolder;
	public final SheetListAdapter adapter;
	public final Sheet item;

	public ItemClickListener(SheetListAdapter adapter, Sheet item, SheetItemViewHolder viewHolder) {
		this.adapter = adapter;
		this.item = item;
		this.viewHolder = viewHolder;
	}

	@Override
	public void onClick(View v) {

		final SheetFragment fragment = adapter.owner;
		// In editing mode the tap only toggles the mark and rebinds every row, then returns before
		// any scrolling or opening.
		if ( fragment.isEditing ) {
			final boolean currentPendingState = item.pending;
			item.pending = !currentPendingState;
			fragment.updateMenuTint();
			adapter.notifyDataSetChanged();
			return;
		}

		// Position is read at click time and can be NO_POSITION while the holder is detached or
		// the data is changing; in that case only the scroll is skipped, and the sheet still
		// opens.
		int position = viewHolder.getAdapterPosition();
		if (position != RecyclerView.NO_POSITION) {
			fragment.scrollToPosition(position);
		}

		fragment.onSheetClicked(1, item.guid, false);
	}
}

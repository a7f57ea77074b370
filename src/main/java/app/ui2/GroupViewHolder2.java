package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.controls.wm_SepView;

import pro.renbevio.android.R;

/**
 * Holds the views of one row of the tablet folder list. A divider row has only colorView; a folder
 * row has all the others, and colorView stays null.
 */
public final class GroupViewHolder2 extends RecyclerView.ViewHolder {
	public final wm_SepView colorView;
	public final TextView titleView;
	/**
	 * Shows the lock icon of a locked folder as its compound drawable.
	 */
	public final TextView lockText;
	/**
	 * The selected-row background.
	 */
	public final View rowBackground;
	public final View loadedView;
	/**
	 * The row's normal controls (expand arrow and download icon); hidden in edit mode.
	 */
	public final View rowContent;
	public final ImageView expandIcon;
	public final ImageView downloadIcon;
	/**
	 * The edit-mode controls: the menu icon and the drag handle or lock.
	 */
	public final View editModeView;
	public final ImageView menuIcon;
	public final ImageView actionIcon;

	public GroupViewHolder2(View itemView) {
		super(itemView);
		colorView = itemView.findViewById(R.id.diver_view);
		titleView = itemView.findViewById(R.id.group_item_title);
		lockText = itemView.findViewById(R.id.group_item_count);
		rowBackground = itemView.findViewById(R.id.group_selected_view);
		loadedView = itemView.findViewById(R.id.group_loaded_view);
		rowContent = itemView.findViewById(R.id.group_access_view);
		expandIcon = itemView.findViewById(R.id.group_item_more);
		downloadIcon = itemView.findViewById(R.id.group_download_view);
		editModeView = itemView.findViewById(R.id.group_edit_view);
		menuIcon = itemView.findViewById(R.id.group_menu_icon);
		actionIcon = itemView.findViewById(R.id.group_sort_view);
	}
}

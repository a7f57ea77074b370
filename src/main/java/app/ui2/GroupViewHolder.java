/*
 * Holds a group row's title, count, more, access and download views, each found once by id when
 * the holder is created so binding code can reuse them; an id missing from the layout leaves its
 * field null.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class GroupViewHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final TextView countView;
	public final ImageView moreView;
	public final View accessView;
	public final ImageView downloadView;

	public GroupViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.group_item_title);
		countView = itemView.findViewById(R.id.group_item_count);
		moreView = itemView.findViewById(R.id.group_item_more);
		accessView = itemView.findViewById(R.id.group_access_view);
		downloadView = itemView.findViewById(R.id.group_download_view);
	}
}

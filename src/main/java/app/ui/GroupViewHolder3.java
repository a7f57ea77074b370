/*
 * Holds the views of one group row in a RecyclerView list. They are looked up once by id when the
 * holder is created, so binding code reads the fields instead of searching the row each time.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class GroupViewHolder3 extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView countView;
    public final ImageView moreView;
    public final View accessView;
    public final ImageView downloadView;
    public GroupViewHolder3(@NonNull View itemView) {
        super(itemView);
        // findViewById returns null when the row layout lacks an id, so any of these fields can be
        // null for such a layout.
        titleView = itemView.findViewById(R.id.group_item_title);
        countView = itemView.findViewById(R.id.group_item_count);
        moreView = itemView.findViewById(R.id.group_item_more);
        accessView = itemView.findViewById(R.id.group_access_view);
        downloadView = itemView.findViewById(R.id.group_download_view);
    }
}

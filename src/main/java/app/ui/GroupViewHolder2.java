/*
 * Holds the five child views of one group list row, looked up once when the holder is made, so
 * GroupAdapter's bind step can reuse them each time the row is recycled.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class GroupViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView countView;

    public final ImageView moreView;
    public final View accessView;
    public final ImageView downloadView;

    public GroupViewHolder2(View view) {
        super(view);
        // findViewById returns null for an id missing from the inflated layout, and binding would
        // then fail the first time that view is used.
        this.titleView = view.findViewById(R.id.group_item_title);
        this.countView = view.findViewById(R.id.group_item_count);
        this.moreView = view.findViewById(R.id.group_item_more);
        this.accessView = view.findViewById(R.id.group_access_view);
        this.downloadView = view.findViewById(R.id.group_download_view);
    }
}

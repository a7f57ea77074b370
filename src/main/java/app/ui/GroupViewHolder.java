/*
 * Holds the views of one group row in a recycler list, looked up once when the holder is built so
 * that binding code can reuse them without searching the view tree again.
 */
package app.ui;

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
    public final ImageView sortView;
    public final ImageView downloadView;
    public final View dividerView;

    public GroupViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.group_item_title);
        countView = (TextView) view.findViewById(R.id.group_item_count);
        moreView = (ImageView) view.findViewById(R.id.group_item_more);
        // The access and divider views stay plain View references. Any of these lookups yields
        // null if the inflated layout lacks that id.
        accessView = view.findViewById(R.id.group_access_view);
        sortView = (ImageView) view.findViewById(R.id.group_sort_view);
        downloadView = (ImageView) view.findViewById(R.id.group_download_view);
        dividerView = view.findViewById(R.id.diver_view);
    }
}

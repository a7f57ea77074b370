package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import pro.renbevio.android.R;

/**
 * One holder serves several row layouts. findViewById returns null for any id that is absent from
 * the inflated layout, so some fields may be null.
 * <p>
 * The constructor assigns none of image, title and container; they stay null until the caller
 * fills them.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerTitle, itemTitle, itemDetail;
    public final Button actionButton;
    public final View divider;
    public ShapeableImageView image;
    public TextView title;
    public View container;

    public ItemViewHolder(View itemView) {
        super(itemView);
        headerTitle = itemView.findViewById(R.id.header_title);
        itemTitle = itemView.findViewById(R.id.show_item_title);
        itemDetail = itemView.findViewById(R.id.show_item_detail);
        actionButton = itemView.findViewById(R.id.button);
        divider = itemView.findViewById(R.id.diver_view);
    }
}

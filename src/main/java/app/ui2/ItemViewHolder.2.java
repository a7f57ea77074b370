package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * The constructor assigns none of the fields; they stay null until the caller fills them.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ShapeableImageView image;
    public TextView title;
    public View container;

    public ItemViewHolder(View view) {
        super(view);
    }
}

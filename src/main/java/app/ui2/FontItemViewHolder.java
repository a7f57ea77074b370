/*
 * Holds the title text and check icon of one font row in a RecyclerView list; they are looked up
 * by id once, when the holder is created, so later binding can reuse them.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class FontItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final ImageView checkIcon;

    public FontItemViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.font_item_title);
        checkIcon = itemView.findViewById(R.id.font_check);
    }
}

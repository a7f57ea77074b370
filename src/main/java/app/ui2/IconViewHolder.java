/*
 * Holder for one cell of the group icon grid, caching the icon image and the check-mark overlay
 * that the adapter shows or hides on each bind.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView, checkView;

    public IconViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_item);
        checkView = itemView.findViewById(R.id.icon_check_item);
    }
}

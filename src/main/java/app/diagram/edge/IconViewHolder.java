/*
 * Caches a recycler row's menu icon view, found once by id when the holder is built.
 */
package app.diagram.edge;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class IconViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconView;
    public IconViewHolder(View view) {
        super(view);
        iconView = view.findViewById(R.id.menu_icon);
    }
}

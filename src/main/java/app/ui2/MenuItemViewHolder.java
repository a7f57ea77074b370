/*
 * Holds a menu row's title TextView, found once at construction under the menu_item_title id, so
 * binding can set text without a fresh lookup.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class MenuItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView title;

    public MenuItemViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.menu_item_title);
        ImageView icon = itemView.findViewById(R.id.menu_item_icon);
    }
}

/*
 * Holds the icon, title and background container of one keyboard style cell. They are looked up
 * once per inflated item, so each bind restyles them without further view lookups.
 */
package app.editor.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

/**
 * ViewHolder for the RecyclerView-based keyboard style grid.
 */
public final class KeyboardStyleViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final LinearLayout background;

    public KeyboardStyleViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.kb_style_icon_item);
        title = itemView.findViewById(R.id.kb_style_title_item);
        background = itemView.findViewById(R.id.style_item_bg);
    }
}

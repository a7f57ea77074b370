/*
 * Caches a popup row's title text view, which the adapter fills with the entry's text, icon and
 * tint.
 */
package app.diagram.edge;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class TitleViewHolder extends RecyclerView.ViewHolder{
    public final TextView titleView;
    public TitleViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.ai_item_title);
    }
}

/*
 * Holds the views of one sheet row, found once by id when the holder is created: the card, title,
 * sort handle and three status icons. DragTouchListener with kind 0 casts its holder to this type
 * and passes it to the fragment's touch helper to start a drag.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import pro.renbevio.android.R;

public final class SheetItemViewHolder extends RecyclerView.ViewHolder {
    public final MaterialCardView cardView;
    public final TextView titleView;
    public final ImageView sortView;
    public final ImageView readyView;
    public final ImageView favView;
    public final ImageView pinView;

    public SheetItemViewHolder(View view) {
        super(view);
        this.cardView = view.findViewById(R.id.card_view);
        this.titleView = view.findViewById(R.id.sheet_title_item);
        this.sortView = view.findViewById(R.id.sheet_sort_view);
        this.readyView = view.findViewById(R.id.ready_item);
        this.favView = view.findViewById(R.id.sheet_fav);
        this.pinView = view.findViewById(R.id.sheet_pin);
    }
}

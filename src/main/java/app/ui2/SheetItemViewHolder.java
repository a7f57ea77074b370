/*
 * Caches a sheet row's card, title and five icon views, each found once by id when the holder is
 * made. SheetListAdapter can then set text, colors and visibility on every bind without new
 * lookups. Ids missing from the layout leave their fields null.
 */
package app.ui2;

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
	public final ImageView checkView;
	public final ImageView favView;
	public final ImageView pinView;

	public SheetItemViewHolder(View itemView) {
		super(itemView);
		cardView = itemView.findViewById(R.id.card_view);
		titleView = itemView.findViewById(R.id.sheet_title_item);
		sortView = itemView.findViewById(R.id.sheet_sort_view);
		readyView = itemView.findViewById(R.id.ready_item);
		checkView = itemView.findViewById(R.id.sheet_check_view);
		favView = itemView.findViewById(R.id.sheet_fav);
		pinView = itemView.findViewById(R.id.sheet_pin);
	}
}

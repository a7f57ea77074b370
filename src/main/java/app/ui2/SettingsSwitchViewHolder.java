/*
 * Holds the views of one settings row, each looked up once from the row view: section header,
 * switch with its title, plain item with title and detail, subscribe button and divider.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import pro.renbevio.android.R;

public final class SettingsSwitchViewHolder extends RecyclerView.ViewHolder {

	public final TextView headerTitle;
	public final TextView switchTitle;
	public final SwitchMaterial switchView;
	public final TextView itemTitle;
	public final TextView itemDetail;
	public final MaterialButton subscribeButton;
	public final View divider;

	/**
	 * findViewById returns null for an id the inflated layout lacks, so a field may be null for
	 * rows that omit that view.
	 */
	public SettingsSwitchViewHolder(View itemView) {
		super(itemView);
		headerTitle = itemView.findViewById(R.id.header_title);
		switchTitle = itemView.findViewById(R.id.show_switch_item_title);
		switchView = itemView.findViewById(R.id.show_switch_view);
		itemTitle = itemView.findViewById(R.id.show_item_title);
		itemDetail = itemView.findViewById(R.id.show_item_detail);
		subscribeButton = itemView.findViewById(R.id.subscribe_title);
		divider = itemView.findViewById(R.id.diver_view);
	}
}

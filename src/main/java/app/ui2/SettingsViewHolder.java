package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class SettingsViewHolder extends RecyclerView.ViewHolder {

	public final ImageView image;
	public final TextView title;
	public final TextView detail;

	public final TextView versionText;
	public final ImageView versionLogo;
	public final TextView copyRightText;

	/**
	 * Each lookup returns null when the row's layout has no view with that id.
	 */
	public SettingsViewHolder(View itemView) {
		super(itemView);
		image = itemView.findViewById(R.id.settings_item_image);
		title = itemView.findViewById(R.id.settings_item_title);
		detail = itemView.findViewById(R.id.settings_item_detail);
		versionText = itemView.findViewById(R.id.version_text);
		versionLogo = itemView.findViewById(R.id.version_logo);
		copyRightText = itemView.findViewById(R.id.version_copy_right);
	}
}

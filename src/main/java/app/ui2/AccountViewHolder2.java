/*
 * Caches the five child views of an account row so an adapter can bind them without repeated
 * lookups; the constructor finds each one once by id in the inflated row.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import pro.renbevio.android.R;

public final class AccountViewHolder2 extends RecyclerView.ViewHolder {
	public final Button titleButton;
	public final RoundedImageView avatarView;
	public final TextView nameView;
	public final TextView typeView;
	public final TextView initialsView;

	/**
	 * An id absent from the inflated layout leaves its field null, because findViewById returns
	 * null for an id it cannot find.
	 */
	public AccountViewHolder2(View itemView) {
		super(itemView);
		titleButton = itemView.findViewById(R.id.more_item_title);
		avatarView = itemView.findViewById(R.id.account_avatar);
		nameView = itemView.findViewById(R.id.account_name);
		typeView = itemView.findViewById(R.id.account_type);
		initialsView = itemView.findViewById(R.id.init_user);
	}
}

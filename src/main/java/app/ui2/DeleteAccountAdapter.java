/*
 * Builds a fixed five-row list for the account-deletion screen: a header, three radio rows and a
 * footer with the delete button. Every row type uses RadioItemViewHolder, so binding casts the
 * same way for all rows and touches only the views that row type carries. Radio rows take their
 * checked state from the fragment's items list, and the delete button is enabled only when no
 * entry is "0".
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class DeleteAccountAdapter extends RecyclerView.Adapter {
	public final DeleteAccountFragment settings;

	public DeleteAccountAdapter(final DeleteAccountFragment settings) {
		this.settings = settings;
	}

	@Override
	public final int getItemCount() {
		// The count is fixed at five to match the positions mapped in getItemViewType and does not
		// depend on data.
		return 5;
	}

	@Override
	public final int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else if (position == 4) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		RadioItemViewHolder radioHolder = (RadioItemViewHolder) holder;
		int viewType = getItemViewType(position);
		DeleteAccountFragment fragment = settings;
		if (viewType == 1) {
			switch (position) {
				case 1 -> radioHolder.radioView.setText(R.string.delete_account_msg2);
				case 2 -> radioHolder.radioView.setText(R.string.delete_account_msg3);
				case 3 -> radioHolder.radioView.setText(R.string.delete_account_msg4);
			}
			// Radio row p reads entry p - 1, so rows 1 to 3 map to entries 0 to 2, and items needs
			// at least three entries or get throws; an entry equal to "1" means checked.
			boolean checked = fragment.items.get(position - 1).equals("1");
			radioHolder.radioView.setChecked(checked);
			radioHolder.radioView.setButtonTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
			radioHolder.radioView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 13));
		}
		if (viewType == 2) {
			// The button is enabled only when no entry is "0"; for example, entries "1", "1", "0"
			// keep it disabled.
			radioHolder.deleteButton.setEnabled(fragment.items.contains("0") == false);
			radioHolder.deleteButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(21, this));
			// The first state array matches "not enabled" and the second matches "enabled", so the
			// tint follows setEnabled between the disabled color and the error color.
			ColorStateList bt = new ColorStateList(new int[][] {
					new int[] { -android.R.attr.state_enabled },
					new int[] { android.R.attr.state_enabled }
			}, new int[] { ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(), ThemeManager.getInstance().defaultTheme.errorColor() });
			ColorStateList tc = new ColorStateList(new int[][] {
					new int[] { -android.R.attr.state_enabled },
					new int[] { android.R.attr.state_enabled }
			}, new int[] { ThemeManager.getInstance().defaultTheme.disabledTextColor(), ThemeManager.getInstance().defaultTheme.getButtonTextColor() });
			radioHolder.deleteButton.setBackgroundTintList(bt);
			radioHolder.deleteButton.setTextColor(tc);
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 1 inflates the radio item layout, type 0 the header, and any other type the footer;
		// all three are wrapped in the same holder type.
		View itemView = null;
		if (viewType == 1) {
			itemView = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_delete_account_item, parent, false);
		} else if (viewType == 0) {
			itemView = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_delete_account_header, parent, false);
		} else {
			itemView = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_delete_account_footer, parent, false);
		}
		return new RadioItemViewHolder(itemView);
	}
}

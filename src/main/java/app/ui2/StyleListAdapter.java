/*
 * Fixed list of rows for the style settings page, built once in the constructor as StyleOptionPair
 * entries. Each entry carries a view type, a title supplier, a value supplier and a click
 * listener. getItemViewType returns the stored type, onCreateViewHolder inflates a layout for that
 * type, and onBindViewHolder fills one ItemViewHolder class from the entry. Titles and values are
 * read from suppliers and colours from the current theme on every bind, so notifyDataSetChanged
 * from StyleFragment shows new settings and theme changes.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.theme.ThemeManager;
import pro.renbevio.android.R;

public final class StyleListAdapter extends RecyclerView.Adapter {

	/**
	 * Filled only in the constructor here; row positions match this insertion order.
	 */
	public final ArrayList items = new ArrayList();
	public final StyleFragment host;

	public StyleListAdapter(StyleFragment host) {

		this.host = host;
		items.clear();
		// Rows built with create take their type from that factory, while the others pass it
		// directly. Title and listener numbers are independent selectors, for example title 1
		// paired with listener 0 further down.
		items.add(StyleOptionPair.create(
				new TitleProvider(this, 0), new TitleProvider(this, 2),
				new StyleOptionClickListener(this, 4)));
		// Separator rows carry no suppliers or listener; binding only colours their divider.
		items.add(new StyleOptionPair(5, null, null, null));
		items.add(StyleOptionPair.create(new TitleProvider(this, 5), new SettingsItemValue(10), new StyleOptionClickListener(this, 5)));
		items.add(new StyleOptionPair(5, null, null, null));
		items.add(StyleOptionPair.create(new TitleProvider(this, 6), new SettingsItemValue(11), new StyleOptionClickListener(this,
				6)));
		items.add(StyleOptionPair.create(new TitleProvider(this, 7), new SettingsItemValue(9), new StyleOptionClickListener(this,
				7)));
		items.add(new StyleOptionPair(5, null, null, null));
		// Header row: only a title supplier, which binding reads into the header text.
		items.add(new StyleOptionPair(4, new TitleProvider(this, 8), null, null));
		items.add(StyleOptionPair.create(new TitleProvider(this, 9), new SettingsItemValue(12), new StyleOptionClickListener(this, 8)));
		items.add(StyleOptionPair.create(new TitleProvider(this, 10), new SettingsItemValue(13), new StyleOptionClickListener(this,
				9)));
		items.add(StyleOptionPair.create(new TitleProvider(this, 1), new SettingsItemValue(6), new StyleOptionClickListener(this,
				0)));
		items.add(StyleOptionPair.create(new TitleProvider(this, 3), new SettingsItemValue(7), new StyleOptionClickListener(this,
				1)));
		items.add(StyleOptionPair.create(new TitleProvider(this, 4), new SettingsItemValue(8), new StyleOptionClickListener(this,
				2)));

		// The reset row has no suppliers; its label is fixed to reset_settings when it is bound.
		StyleOptionClickListener kResetClick = new StyleOptionClickListener(this, 3);
		items.add(new StyleOptionPair(3, null, null, kResetClick));
	}

	@Override
	public int getItemViewType(int position) {
		// The cast assumes every entry is a StyleOptionPair, which holds for the list built above.
		StyleOptionPair p = (StyleOptionPair) items.get(position);
		return p.type;
	}

	// View types: 2 option row, 3 reset button, 4 section header, 5 separator
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder vh = (ItemViewHolder) holder;
		StyleOptionPair p = (StyleOptionPair) items.get(position);
		int type = p.type;
		View.OnClickListener listener = p.listener;
		StringSupplier v = p.first;

		View rootView = vh.itemView;
		TextView titleView = vh.itemTitle;
		TextView valueView = vh.itemDetail;
		Button actionBtn = vh.actionButton;
		TextView headerView = vh.headerTitle;

		// Holders are reused, so the row listener is cleared first; otherwise a holder that last
		// showed an option row would keep that row's click when rebound as a header or separator.
		rootView.setOnClickListener(null);
		if (type == 2) {
			if (titleView != null) {
				titleView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
				// A null supplier shows "" so a reused holder never keeps text from its previous
				// row.
				titleView.setText(v != null ? v.get() : "");
			}
			if (valueView != null) {
				valueView.setTextColor(ThemeManager.getInstance().defaultTheme.getSecondaryTextColor());
				StringSupplier subtitleText = p.second;
				valueView.setText(subtitleText != null ? subtitleText.get() : "");
			}
			if (listener != null) {
				vh.itemView.setOnClickListener(listener);
			}

		} else if (type == 3) {
			// Button colours are rebuilt on each bind: the disabled colours match the negative
			// enabled state, the normal colours match enabled.
			ColorStateList bgColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{
					ThemeManager.getInstance().defaultTheme.getButtonDisabledColor(),
					ThemeManager.getInstance().defaultTheme.getButtonColor()
			});
			ColorStateList textColor = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}}, new int[]{
					ThemeManager.getInstance().defaultTheme.disabledTextColor(),
					ThemeManager.getInstance().defaultTheme.getButtonTextColor()
			});

			if (actionBtn != null) {
				actionBtn.setBackgroundTintList(bgColor);
				actionBtn.setTextColor(textColor);
				actionBtn.setText(R.string.reset_settings);
				// The click goes on the button itself, not the row, whose listener was cleared
				// above.
				actionBtn.setOnClickListener(listener);
			}

		} else if (type == 4) {
			if (headerView != null) {
				headerView.setText(v != null ? v.get() : "");
				headerView.setTextColor(ThemeManager.getInstance().defaultTheme.getHintTextColor());
			}
		} else if (type == 5) {
			View lineView = vh.divider;
			if (lineView != null) {
				lineView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.separatorColor());
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view2;
		// Any type other than 2, 5 or 4 gets the bottom-button layout; in this list that means
		// only the reset row.
		if (viewType == 2) {
			view2 = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_show_item, parent, false);
		} else if (viewType == 5) {
			view2 = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
		} else if (viewType == 4) {
			view2 = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
		} else {
			view2 = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_settings_bottom_button_item, parent, false);
		}

		// One holder class serves all four layouts, which is why binding null-checks each of its
		// views.
		return new ItemViewHolder(view2);
	}

	@Override
	public int getItemCount() {
		// The count is the fixed number of rows added in the constructor.
		return items.size();
	}
}

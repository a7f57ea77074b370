/*
 * Grid adapter for the group icon picker dialog. It reads the dialog's iconNames list for both the
 * count and the content, so that list must be filled before the RecyclerView asks for either. Each
 * cell loads its drawable through the dialog and is tinted with the default theme's icon color. An
 * accent-tinted check mark appears only on the cell whose name equals the dialog's selectedIcon.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class GroupIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final GroupIconDialogFragment dialog;

    public GroupIconAdapter(GroupIconDialogFragment dialog) {
		this.dialog = dialog;
	}

    @Override
    public final int getItemCount() { return dialog.iconNames.size(); }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IconViewHolder iconViewHolder = (IconViewHolder) holder;
		String iconName = (String) dialog.iconNames.get(position);
		Drawable drawable = dialog.loadDrawable(iconName);
		ImageView iconView = iconViewHolder.iconView;
		ImageView checkView = iconViewHolder.checkView;
		iconView.setImageDrawable(drawable);
		iconViewHolder.iconView.setColorFilter(ThemeManager.getInstance().defaultTheme.getIconColor());
		// equals is called on the list entry, so a null selectedIcon, as when the dialog has no
		// arguments, simply checks no cell.
		if (iconName.equals(dialog.selectedIcon)) {
			checkView.setVisibility(View.VISIBLE);
		} else {
			// GONE is set explicitly because holders are recycled and may still show the check
			// from an earlier position.
			checkView.setVisibility(View.GONE);
		}
		checkView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
		// The listener is rebuilt on each bind so it carries the current position rather than the
		// one the holder first showed.
		iconViewHolder.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 9));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_tablet_layout_group_icon_item, parent, false);
        return new IconViewHolder(view);
    }
}

/*
 * Feeds a RecyclerView grid with the icon names held by a wm_GroupIconsActivity, reading the
 * activity's list, selected icon and drawable loader on every bind. Each row shows the icon tinted
 * with the theme's idle color, a check mark tinted with the accent color on the selected icon
 * only, and a click listener holding the row's position.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_GroupIconsActivity;

import pro.renbevio.android.R;

public final class IconGridAdapter extends RecyclerView.Adapter {
    public final wm_GroupIconsActivity activity;

    public IconGridAdapter(wm_GroupIconsActivity groupIconsActivity) {
        this.activity = groupIconsActivity;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // The count comes straight from the activity's list, so the adapter must be notified when
        // that list changes.
        return this.activity.iconNames.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        int position = index;
        IconViewHolder iconViewHolder = (IconViewHolder) viewHolder;
        wm_GroupIconsActivity groupIconsActivity = this.activity;
        // The name is looked up from the activity's list at bind time and turned into a drawable
        // through the activity.
        String iconName = groupIconsActivity.iconNames.get(position);
        Drawable drawable = groupIconsActivity.loadDrawableByName(iconName);
        ImageView imageView = iconViewHolder.icon;
        ImageView checkView = iconViewHolder.checkIcon;
        imageView.setImageDrawable(drawable);
        ThemeManager themeManager = ThemeManager.getInstance();
        imageView.setColorFilter(themeManager.defaultTheme.idleIconColor());
        // The check mark is only visible on the currently selected icon
        if (iconName.equals(groupIconsActivity.selectedIcon)) {
            checkView.setVisibility(0);
        } else {
            // Visibility 8 (GONE) takes the check view out of layout for unselected icons; 0 shows
            // it.
            checkView.setVisibility(8);
        }
        checkView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor()));
        // The listener captures the bind-time position with code 2, so an item moved without being
        // rebound reports its old position.
        iconViewHolder.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 2));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = androidx.savedstate.UiHelpers.inflate(viewGroup, R.layout.wm_layout_icon_item, viewGroup, false);
        return new IconViewHolder(view);
    }
}

/*
 * Shows the popup's list of strings as RecyclerView rows. Each row's title gets the item text and
 * the theme's shadowColor, plus a click listener built from the adapter and the row's position.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class GroupMenuAdapter extends RecyclerView.Adapter {
   public final GroupMenuPopup menu;

   public GroupMenuAdapter(GroupMenuPopup menu) {
      this.menu = menu;
   }

   @Override
   public final int getItemCount() {
      // The row count follows the popup's items list, which is read afresh on every call rather
      // than copied.
      return this.menu.items.size();
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      MenuItemViewHolder viewHolder = (MenuItemViewHolder)holder;
      ArrayList items = this.menu.items;
      if (items != null) {
         String item = (String)items.get(position);
         viewHolder.title.setText(item);
      }

      // Color and click listener are reset on every bind, so a recycled holder never keeps another
      // row's color or position.
      viewHolder.title.setTextColor(ThemeManager.getInstance().defaultTheme.shadowColor());
      viewHolder.itemView.setOnClickListener(new androidx.navigation.AdapterRowClickListener(this, position, 14));
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_tablet_layout_group_menu_item, parent, false);
      return new MenuItemViewHolder(view);
   }
}

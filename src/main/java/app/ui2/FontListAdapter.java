/*
 * Binds each name in FontFragment's fonts list to a row showing its display name. The font equal
 * to the current ReadingSettings font gets a check mark tinted with the theme's headline colour.
 * Each row's click goes to a listener carrying this adapter and that row's font name.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.ReadingSettings;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class FontListAdapter extends RecyclerView.Adapter {
   public final FontFragment fragment;

   public FontListAdapter(FontFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public int getItemCount() {
      return this.fragment.fonts.size();
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      FontItemViewHolder viewHolder = (FontItemViewHolder)holder;
      // Rows follow the order of the fragment's list, and position must be within its current
      // size.
      String font = (String)this.fragment.fonts.get(position);
      TextView titleView = viewHolder.titleView;
      ImageView checkIcon = viewHolder.checkIcon;
      titleView.setText(ReadingSettings.fontDisplayName(font));
      // Uses an exact string match. Other rows get View.GONE (8), so a recycled row never keeps a
      // stale check.
      if (font.equals(ReadingSettings.getInstance().fontName)) {
         checkIcon.setVisibility(0);
         checkIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.headlineColor()));
      } else {
         checkIcon.setVisibility(8);
      }

      // A new listener is made on each bind, so a recycled view always reports the font it
      // currently shows.
      viewHolder.itemView.setOnClickListener(new com.google.android.material.snackbar.RowItemClickListener(4, this, font));
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_font_item, parent, false);
      return new FontItemViewHolder(view);
   }
}

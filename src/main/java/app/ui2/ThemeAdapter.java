/*
 * Builds the theme settings list from four fixed rows followed by one card per entry in the
 * fragment's themes list. getItemViewType maps positions to types, onCreateViewHolder inflates one
 * layout per type, and onBindViewHolder fills a single PrivacyThemeViewHolder class according to
 * that type. Binding reads themeMode, the stored light and dark theme names and the active theme
 * name at bind time. Clicks go to TabClickListener and SettingsItemClickListener.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.imageview.ShapeableImageView;

import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.theme.ThemePalette;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public final class ThemeAdapter extends RecyclerView.Adapter {
   public final ThemeSettingsFragment settings;

   public ThemeAdapter(ThemeSettingsFragment settings) {
      this.settings = settings;
   }

   @Override
   public final int getItemCount() {
      // Four fixed rows come before the themes, so 6 themes give 10 items and theme i sits at
      // position i + 4.
      return this.settings.themes.size() + 4;
   }

   @Override
   public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
      RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
      if (layoutManager instanceof GridLayoutManager) {
         GridLayoutManager gridManager = (GridLayoutManager)layoutManager;
         // Span sizes come from GridSpanSizeLookup only when the list uses a GridLayoutManager;
         // other layout managers keep their defaults.
         gridManager.setSpanSizeLookup(new GridSpanSizeLookup(gridManager));
      }

   }

   @Override
   public final int getItemViewType(int position) {
      byte viewType;
      // Position to type: 0 and 3 give 3 (header), 1 gives 5 (mode picker), 2 gives 4 (divider),
      // and 4 onward give 2 (theme card).
      if (position != 0 && position != 3) {
         if (position == 1) {
            viewType = 5;
         } else if (position == 2) {
            viewType = 4;
         } else {
            viewType = 2;
         }
      } else {
         viewType = 3;
      }

      return viewType;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // One holder class serves every type, and each branch below reads only the holder fields for
      // its own type.
      PrivacyThemeViewHolder viewHolder = (PrivacyThemeViewHolder)holder;
      int viewType = this.getItemViewType(position);
      ThemeSettingsFragment fragment = this.settings;
      if (viewType == 3) {
         // The two header rows differ only in title: position 0 shows appearance and position 3
         // shows theme.
         if (position == 0) {
            viewHolder.headerTitle.setText(fragment.getString(R.string.appearance));
         } else {
            viewHolder.headerTitle.setText(fragment.getString(R.string.theme));
         }

         viewHolder.headerTitle.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
      } else if (viewType == 4) {
         viewHolder.divider.setBackgroundColor(ThemeManager.getInstance().defaultTheme.borderStrongColor());
      } else if (viewType == 5) {
         // themeMode checks exactly one option, with 0 for system, 1 for light and 2 for dark. Any
         // other value leaves all three unchecked.
         int mode = ReadingSettings.getInstance().themeMode;
         CheckedTextView systemOption = viewHolder.systemOption;
         CheckedTextView darkOption = viewHolder.darkOption;
         CheckedTextView lightOption = viewHolder.lightOption;
         systemOption.setText(fragment.getString(R.string.match_system));
         lightOption.setText(fragment.getString(R.string.light));
         darkOption.setText(fragment.getString(R.string.dark));
         boolean unchecked = false;
         boolean checked;
         if (mode == 0) {
            checked = true;
         } else {
            checked = false;
         }

         systemOption.setChecked(checked);
         if (mode == 1) {
            checked = true;
         } else {
            checked = false;
         }

         lightOption.setChecked(checked);
         // checked is reset to false here, because it may still be true from the light test; this
         // way the dark option is checked only for mode 2.
         checked = unchecked;
         if (mode == 2) {
            checked = true;
         }

         darkOption.setChecked(checked);
         systemOption.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
         lightOption.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
         darkOption.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
         // Checked options get a check mark tinted with headlineColor. Unchecked ones have their
         // mark cleared, which also removes a mark left on a recycled row.
         if (systemOption.isChecked()) {
            systemOption.setCheckMarkDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_check_24, null));
            systemOption.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.headlineColor()));
         } else {
            systemOption.setCheckMarkDrawable(null);
         }

         if (lightOption.isChecked()) {
            lightOption.setCheckMarkDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_check_24, null));
            lightOption.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.headlineColor()));
         } else {
            lightOption.setCheckMarkDrawable(null);
         }

         if (darkOption.isChecked()) {
            darkOption.setCheckMarkDrawable(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.ic_baseline_check_24, null));
            darkOption.setCheckMarkTintList(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.headlineColor()));
         } else {
            darkOption.setCheckMarkDrawable(null);
         }

         // The listeners carry indices 0, 1 and 2 in the same order as the mode values tested
         // above.
         systemOption.setOnClickListener(new TabClickListener(this, 0));
         lightOption.setOnClickListener(new TabClickListener(this, 1));
         darkOption.setOnClickListener(new TabClickListener(this, 2));
      } else if (viewType == 2) {
         // position - 4 turns the adapter position into a themes index; for example, position 4
         // binds themes[0].
         ThemePalette entry = (ThemePalette)fragment.themes.get(position - 4);
         // The active theme gets a focusColor stroke and every other theme an overlayColor stroke,
         // both dpToPx(2) wide. The frame background is cleared in both cases.
         if (ThemeManager.getInstance().getThemeName().equals(entry.getName())) {
            View frame = viewHolder.borderFrame;
            ShapeableImageView image = viewHolder.themeImage;
            frame.setBackground(null);
            image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.focusColor()));
            image.setStrokeWidth(DisplayUtils.dpToPx(2.0F, true));
         } else {
            View frame = viewHolder.borderFrame;
            ShapeableImageView image = viewHolder.themeImage;
            frame.setBackground(null);
            image.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.overlayColor()));
            image.setStrokeWidth(DisplayUtils.dpToPx(2.0F, true));
         }

         AppCompatImageView themeImage = viewHolder.themeImage;
         View badge = viewHolder.badgeText;
         ImageView moonIcon = viewHolder.moonIcon;
         ImageView sunIcon = viewHolder.sunIcon;
         themeImage.setImageResource(entry.themePreviewRes());
         // The badge is visible only for themes whose usesSubclassStyle returns true.
         if (entry.usesSubclassStyle()) {
            badge.setVisibility(View.VISIBLE);
         } else {
            badge.setVisibility(View.GONE);
         }

         int mode = ReadingSettings.getInstance().themeMode;
         String lightTheme = ReadingSettings.getInstance().lightTheme;
         String darkTheme = ReadingSettings.getInstance().darkTheme;
         // The sun and moon icons use their check variants when this theme is the stored light or
         // dark theme, respectively.
         if (lightTheme.equals(entry.getName())) {
            sunIcon.setImageResource(R.mipmap.theme_sun_check);
         } else {
            sunIcon.setImageResource(R.mipmap.theme_sun);
         }

         if (darkTheme.equals(entry.getName())) {
            moonIcon.setImageResource(R.mipmap.theme_moon_check);
         } else {
            moonIcon.setImageResource(R.mipmap.theme_moon);
         }

         // Mode 1 shows only the sun and mode 2 only the moon. Any other mode, including 0 for
         // system, shows both.
         if (mode == 1) {
            sunIcon.setVisibility(View.VISIBLE);
            moonIcon.setVisibility(View.GONE);
         } else if (mode == 2) {
            sunIcon.setVisibility(View.GONE);
            moonIcon.setVisibility(View.VISIBLE);
         } else {
            sunIcon.setVisibility(View.VISIBLE);
            moonIcon.setVisibility(View.VISIBLE);
         }

         // The card and both icons share one listener class, with actions 0, 1 and 2 and the bound
         // entry.
         viewHolder.itemView.setOnClickListener(new SettingsItemClickListener(this, entry, 0));
         sunIcon.setOnClickListener(new SettingsItemClickListener(this, entry, 1));
         moonIcon.setOnClickListener(new SettingsItemClickListener(this, entry, 2));
         // The cast to GridLayoutManager.LayoutParams requires the cards to be laid out by a
         // GridLayoutManager.
         ViewGroup.MarginLayoutParams params = (GridLayoutManager.LayoutParams)viewHolder.itemView.getLayoutParams();
         int margin;
         // When the fragment is added, the available width is the settings activity's panelWidth,
         // which needs a wm_Tablet_SettingsActivity host. Otherwise it is 77% of the screen width,
         // truncated to int.
         if (fragment.isAdded()) {
            margin = ((wm_Tablet_SettingsActivity)fragment.requireActivity()).panelWidth;
         } else {
            margin = (int)(wm_Application.getScreenWidth() * 0.77);
         }

         // spread three fixed-width theme cells evenly over the available width
         margin = (margin - DisplayUtils.dpToPx(196.0F, true) * 3) / 4;
         // Worked example: if the width is 1400 and dpToPx(196) returns 392, the margin is (1400 -
         // 1176) / 4 = 56. That value is applied left and right, with zero top and bottom, and
         // integer division drops any remainder.
         params.setMargins(margin, DisplayUtils.dpToPx(0.0F, true), margin, DisplayUtils.dpToPx(0.0F, true));
      }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;
      // Types 2, 4 and 5 get their own layouts. Every other type, which from getItemViewType can
      // only be 3, gets the header layout.
      if (viewType == 2) {
         view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_theme_item, parent, false);
      } else if (viewType == 4) {
         view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_sep_item, parent, false);
      } else if (viewType == 5) {
         view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_apperance, parent, false);
      } else {
         view = androidx.savedstate.UiHelpers.inflate(parent, R.layout.wm_layout_header_item, parent, false);
      }

      return new PrivacyThemeViewHolder(view);
   }
}

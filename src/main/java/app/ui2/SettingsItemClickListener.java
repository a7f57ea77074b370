/*
 * Handles clicks on a theme palette in the theme settings list. Mode 0 saves the palette as the
 * light or dark theme and redraws the palette list. It also opens the subscribe screen when a
 * non-subscriber picks a palette that uses the subclass style. Mode 1 passes the palette to
 * ThemeSettingsFragment.selectPalette with 1, and every other mode with 2.
 */
package app.ui2;

import android.view.View;

import app.sync.ReadingSettings;
import app.sync.AccountManager;
import app.theme.ThemePalette;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class SettingsItemClickListener implements View.OnClickListener {

   public final ThemePalette item;

   public final int mode;

   public final ThemeAdapter owner;

   public SettingsItemClickListener(ThemeAdapter owner, ThemePalette item, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.item = item;
   }

   private void onClickPhaseMain(View view) {
      ThemeSettingsFragment settings = this.owner.settings;
      int themeMode = ReadingSettings.getInstance().themeMode;
      String darkTheme = ReadingSettings.getInstance().darkTheme;
      String lightTheme = ReadingSettings.getInstance().lightTheme;
      ThemePalette palette = this.item;
      // Skips the write only when the palette is already both the dark and the light theme. If it
      // matches just one of them, it is still saved.
      if (!darkTheme.equals(palette.getName()) || !lightTheme.equals(palette.getName())) {
         // themeMode 1 sets the light theme and 2 the dark theme. Any other value follows the
         // system. For example, 0 while the system is in dark mode sets the dark theme.
         if (themeMode == 1) {
            ReadingSettings.getInstance().setLightTheme(palette.getName());
         } else if (themeMode == 2) {
            ReadingSettings.getInstance().setDarkTheme(palette.getName());
         } else if (ReadingSettings.getInstance().isSystemDarkMode()) {
            ReadingSettings.getInstance().setDarkTheme(palette.getName());
         } else {
            ReadingSettings.getInstance().setLightTheme(palette.getName());
         }

         settings.themeAdapter.notifyDataSetChanged();
         // The theme is already saved before this check, so it stays set when the subscribe screen
         // opens.
         if (palette.usesSubclassStyle() && !AccountManager.getInstance().isSubscribed() && settings.isAdded()) {
            BaseTabletActivity activity = (wm_Tablet_SettingsActivity)settings.requireActivity();
            activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
         }
      }

   }

   @Override
   public void onClick(View view) {
      int mode = this.mode;
      if (mode != 0) {
         if (mode != 1) {
            ThemeSettingsFragment.selectPalette(this.owner.settings, this.item, 2);
         } else {
            ThemeSettingsFragment.selectPalette(this.owner.settings, this.item, 1);
         }
      } else {
         this.onClickPhaseMain(view);
      }

   }
}

/*
 * Switches the theme settings screen to a tab when clicked. Modes 0 and 1 pick tabs 0 and 1, and
 * every other mode picks tab 2.
 */
package app.ui2;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {

   public final ThemeAdapter owner;

   public TabClickListener(ThemeAdapter owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   public final int mode;

   @Override
   public void onClick(View view) {
      switch (this.mode) {
         case 0:
            ThemeSettingsFragment.selectTab(this.owner.settings, 0);
            break;
         case 1:
            ThemeSettingsFragment.selectTab(this.owner.settings, 1);
            break;
         default:
            ThemeSettingsFragment.selectTab(this.owner.settings, 2);
      }

   }
}

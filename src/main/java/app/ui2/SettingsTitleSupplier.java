/*
 * Supplies the title text for one settings row, chosen by mode from string resources read through
 * the settings adapter's host. Any mode above 25, or below 0, gives settings_subscribe.
 */
package app.ui2;

import app.settings.TextProvider;

import pro.renbevio.android.R;

public final class SettingsTitleSupplier implements TextProvider {
   /**
    * get reads strings through host.host, so that field must be set when get is called.
    */
   public final SettingsAdapter host;

   public SettingsTitleSupplier(SettingsAdapter host, int mode) {
      this.mode = mode;
      this.host = host;
   }

   /**
    * Fixed at construction, so an instance always names the same resource. The text is looked up
    * again on every call.
    */
   public final int mode;

   @Override
   public String get() {
      // Several modes return the same string: 0 and 7, 1 and 8, 2 and 13, 3 and 14, 9 and 17, 10
      // and 21, 11 and 18, 12 and 24, 20 and 23.
      switch (this.mode) {
         case 0:
            return this.host.host.getString(R.string.settings_general);
         case 1:
            return this.host.host.getString(R.string.settings_sub_title1);
         case 2:
            return this.host.host.getString(R.string.settings_account);
         case 3:
            return this.host.host.getString(R.string.settings_sub_title3);
         case 4:
            return this.host.host.getString(R.string.settings_invitation);
         case 5:
            return this.host.host.getString(R.string.invitation_title);
         case 6:
            return this.host.host.getString(R.string.settings_unsubscribe);
         case 7:
            return this.host.host.getString(R.string.settings_general);
         case 8:
            return this.host.host.getString(R.string.settings_sub_title1);
         case 9:
            return this.host.host.getString(R.string.settings_adv);
         case 10:
            return this.host.host.getString(R.string.settings_sub_title2);
         case 11:
            return this.host.host.getString(R.string.settings_privacy);
         case 12:
            return this.host.host.getString(R.string.lock_folder);
         case 13:
            return this.host.host.getString(R.string.settings_account);
         case 14:
            return this.host.host.getString(R.string.settings_sub_title3);
         case 15:
            return this.host.host.getString(R.string.settings_desktop);
         case 16:
            return this.host.host.getString(R.string.settings_sub_desktop);
         case 17:
            return this.host.host.getString(R.string.settings_adv);
         case 18:
            return this.host.host.getString(R.string.settings_privacy);
         case 19:
            return this.host.host.getString(R.string.help_faq1);
         case 20:
            return this.host.host.getString(R.string.settings_sub_title4);
         case 21:
            return this.host.host.getString(R.string.settings_sub_title2);
         case 22:
            return this.host.host.getString(R.string.feed_back);
         case 23:
            return this.host.host.getString(R.string.settings_sub_title4);
         case 24:
            return this.host.host.getString(R.string.lock_folder);
         case 25:
            return this.host.host.getString(R.string.settings_space);
         default:
            return this.host.host.getString(R.string.settings_subscribe);
      }
   }
}

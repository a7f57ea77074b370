/*
 * Serves several settings-row roles from one class keyed by an index. getIconResId gives indices 0
 * to 2 their own icons and every other index the subscribe icon. get renders a ReadingSettings
 * field as text for indices 5 to 12, and every other index falls back to heading2Size. onResult
 * ignores the index and passes the boolean to a kind-8 SettingsRunnable, run through TaskRunner
 * under "main".
 */
package app.ui2;

import java.util.Locale;

import app.settings.LabelProvider;
import app.settings.SettingsRunnable;
import app.sync.BooleanCallback;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;

import pro.renbevio.android.R;

public final class SettingsItemValue implements IntValueProvider, BooleanCallback, TextSupplier2, StringSupplier, LabelProvider {
   public final int index;

   public SettingsItemValue(int index) {
      this.index = index;
   }

   @Override
   public final void onResult(boolean value) {
      TaskRunner.execute("main", new SettingsRunnable(value, 8));
   }

   @Override
   public final int getIconResId() {
      switch(this.index) {
         case 0:
            return R.drawable.ic_settings_help;
         case 1:
            return R.drawable.ic_settings_feedback;
         case 2:
            return R.drawable.ic_settings_privacy;
         default:
            return R.drawable.ic_settings_subscribe;
      }
   }

   @Override
   public final String get() {
      switch(this.index) {
         case 5:
            return "";
         case 6:
            return String.valueOf(ReadingSettings.getInstance().heading3Size);
         case 7:
            return String.valueOf(ReadingSettings.getInstance().bodySize);
         case 8:
            return String.valueOf(ReadingSettings.getInstance().tableSize);
         case 9:
            return String.valueOf(ReadingSettings.getInstance().autoIndent);
         case 10:
            // The stored font name is passed through fontDisplayName rather than shown as stored.
            return ReadingSettings.fontDisplayName(ReadingSettings.getInstance().fontName);
         case 11:
            // Uses one decimal in the default locale, so 1.5 shows as "1.5" in English and "1,5"
            // in a decimal-comma locale such as German.
            return String.format(Locale.getDefault(), "%.1f", ReadingSettings.getInstance().lineHeight);
         case 12:
            return String.valueOf(ReadingSettings.getInstance().heading1Size);
         default:
            return String.valueOf(ReadingSettings.getInstance().heading2Size);
      }
   }
}

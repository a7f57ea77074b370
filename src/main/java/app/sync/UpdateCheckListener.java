package app.sync;

import android.app.Activity;

import com.github.javiersantos.appupdater.AppUpdaterUtils;

/**
 * Carries the activity and silent flag that UpdateChecker passes in.
 */
public final class UpdateCheckListener implements AppUpdaterUtils.UpdateListener {
   public final boolean silent;
   public final Activity activity;

   public UpdateCheckListener(Activity activity, boolean silent) {
      this.silent = silent;
      this.activity = activity;
   }
}

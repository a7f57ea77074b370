package app.sync;

import android.app.Activity;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.objects.Update;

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

   /**
    * A newer version that the user has not chosen to skip is downloaded; the update dialog follows
    * once the file is there.
    */
   @Override
   public void onSuccess(Update update, Boolean isUpdateAvailable) {
      if (isUpdateAvailable && !SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("skip_update_" + update.getLatestVersion()))) {
         TaskRunner.execute(null, new androidx.constraintlayout.helper.widget.TargetActionRunnable(22, update));
      }
   }
}

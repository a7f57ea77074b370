/*
 * Starts an update check when constructed. It finds a current activity, sets up an AppUpdaterUtils
 * to read version data as JSON from updateUrl, and hands it to TaskRunner together with an
 * UpdateCheckListener that carries the silent flag.
 */
package app.sync;

import android.app.Activity;

import co.renbevio.android.wm_Application;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public final class UpdateChecker {
   public static long lastCheck = 0L;
   /**
    * Where the update JSON is fetched from.
    */
   public static String updateUrl = "https://download.vendor.example/updates/app_android.json";

   public UpdateChecker(boolean silent) {
      wm_Application application = wm_Application.instance;
      Activity activity = application.currentActivity;
      // When the application has no current activity, a lifecycle tracker is registered once and
      // its own current activity is used instead.
      if (activity == null) {
         if (ActivityLifecycleTracker.instance == null && ActivityLifecycleTracker.instance == null) {
            ActivityLifecycleTracker.instance = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.instance);
         }

         activity = ActivityLifecycleTracker.instance.currentActivity;
      }

      // With no activity from either source, no check is started.
      if (activity != null) {
         AppUpdaterUtils updater = new AppUpdaterUtils(activity)
               .setUpdateFrom(UpdateFrom.JSON)
               .setUpdateJSON(updateUrl)
               .withListener(new UpdateCheckListener(activity, silent));
         TaskRunner.execute(null, new androidx.constraintlayout.helper.widget.TargetActionRunnable(21, updater));
      }

   }
}

/*
 * Holds one Handler on the application's main looper for delayed posts and cancellations. The
 * handler is built when the class loads, so wm_Application.instance must already be set by then.
 */
package app.sync;

import android.os.Handler;

import co.renbevio.android.wm_Application;

public abstract class MainHandler {
   public static final Handler mainHandler;

   static {
      mainHandler = new Handler(wm_Application.instance.getMainLooper());
   }

   public static synchronized void cancel(Runnable runnable) {
      mainHandler.removeCallbacks(runnable);
   }

   public static synchronized void postDelayed(Runnable runnable, long delayMillis) {
      mainHandler.postDelayed(runnable, delayMillis);
   }
}

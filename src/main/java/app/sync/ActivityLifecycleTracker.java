/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks and dispatches
 * foregroundAction or backgroundAction through dispatcher when that changes. onActivityStarted
 * records the current activity, cancels any delayed pause task and turns foreground on.
 * onActivityStopped cancels that task and, through handleStopped, turns foreground off unless a
 * permission prompt, chooser or camera screen sits on top. Configuration-change restarts are
 * ignored on both edges, and the foreground flag keeps each transition from being dispatched
 * twice.
 */
package app.sync;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;

import app.insets.InsetsCallback;
import app.settings.SettingsHandler;

import co.renbevio.android.wm_Application;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static ActivityLifecycleTracker instance;
    public static final SettingsHandler foregroundAction = new SettingsHandler(14);
    public static final SettingsHandler backgroundAction = new SettingsHandler(15);
    public final InsetsCallback dispatcher = new InsetsCallback(4);
    public Activity currentActivity;
    public boolean foreground;
    /**
     * Created with no looper argument, so delayed tasks run on the looper of the thread that
     * builds this tracker.
     */
    public final Handler handler = new Handler();
    /**
     * The last delayed task posted by onActivityPaused, kept so a later start or stop can cancel
     * it.
     */
    public androidx.browser.trusted.DispatchRunnable pendingPause;

    // True when a permission prompt, a chooser or the camera sits on top of the task
    public static boolean isExternalActivityOnTop() {
        // Reads the top activity of the first app task; with no service, no tasks or no top
        // activity the class name stays null and the method returns false.
        ActivityManager ams = (ActivityManager) wm_Application.instance.getSystemService("activity");
        ComponentName topActivity;
        String className;
        if (ams != null && !ams.getAppTasks().isEmpty()
                && (topActivity = ams.getAppTasks().get(0).getTaskInfo().topActivity) != null) {
            className = topActivity.getClassName();
        } else {
            className = null;
        }

        boolean isPermission = "com.android.packageinstaller.permission.ui.GrantPermissionsActivity".equals(className);
        if (!isPermission && className != null
                && (className.endsWith(".app.ChooserActivity") || className.startsWith("com.android.camera."))) {
            return true;
        }
        return isPermission;
    }

    public final void handleStopped(Activity activity) {
        // Only the activity last seen in onActivityStarted can end the foreground state, so a stop
        // from an older activity that arrives after a newer one started changes nothing.
        if (this.foreground && activity == this.currentActivity && activity != null
                && !activity.isChangingConfigurations()) {
            this.foreground = false;
            this.dispatcher.dispatch(backgroundAction);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Posts a two-second delayed task that holds the activity only weakly; onActivityStarted,
        // or onActivityStopped with no external screen on top, cancels it before it runs.
        if (!activity.isChangingConfigurations()) {
            WeakReference<Activity> r = new WeakReference<>(activity);
            androidx.browser.trusted.DispatchRunnable dr = new androidx.browser.trusted.DispatchRunnable(14, this, r);
            this.pendingPause = dr;
            this.handler.postDelayed(dr, 2000);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
        if (this.pendingPause != null) {
            this.handler.removeCallbacks(this.pendingPause);
        }

        // While in the background, only a start that is not a configuration-change restart turns
        // foreground on; when already in the foreground nothing is dispatched.
        boolean valid = this.foreground;
        if (!valid && activity != null) {
            valid = activity.isChangingConfigurations();
            valid ^= true;
            if (valid) {
                this.foreground = true;
                this.dispatcher.dispatch(foregroundAction);
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // When a permission prompt, chooser or camera screen covers the app, the stop is skipped
        // and any pending pause task is left to run.
        boolean externalOnTop = isExternalActivityOnTop();
        if (!externalOnTop) {
            if (this.pendingPause != null) {
                this.handler.removeCallbacks(this.pendingPause);
            }
            this.handleStopped(activity);
        }
    }
}

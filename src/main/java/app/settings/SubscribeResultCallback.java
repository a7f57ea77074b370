/*
 * Receives a success flag and a result map and passes them to the subscribe activity through tasks
 * queued on the runner named "main". Which task is queued, and whether one is queued at all,
 * depends on the mode fixed at construction.
 */
package app.settings;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import java.util.HashMap;

import app.sync.MapCallback;
import app.sync.TaskRunner;
import app.ui.MultiTaskRunnable;

public final class SubscribeResultCallback implements MapCallback {
    public final int mode;
    public final wm_SubscribeActivity activity;

    public SubscribeResultCallback(wm_SubscribeActivity wm_subscribeactivity, int mode) {
        this.mode = mode;
        this.activity = wm_subscribeactivity;
    }

    @Override
    public void onMapResult(boolean success, HashMap map) {
        switch(mode)
        {
            case 0:
                int i = wm_SubscribeActivity.DEFAULT_FLAG;
                // Mode 0 forwards every result, failures included, and leaves the handling of the
                // success flag to MultiTaskRunnable.
                TaskRunner.execute("main", new MultiTaskRunnable(activity, success, map, 1));
                return;
            default:
                int j = wm_SubscribeActivity.DEFAULT_FLAG;
                // Every other mode drops failed results; only a success queues a DispatchRunnable
                // with the value 12 and the map.
                if(success)
                    TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(12, activity, map));
                return;
        }
    }
}

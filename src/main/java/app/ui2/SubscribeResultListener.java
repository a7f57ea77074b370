/*
 * Receives map results from subscription calls for the subscribe settings screen and hands them to
 * the "main" task runner. Mode 0 forwards every result, success or failure, to MultiTaskRunnable
 * mode 6. Any other mode passes only successful results to SheetActionTask action 6.
 */
package app.ui2;

import app.sheet.SheetActionTask;
import app.sync.MapCallback;
import app.sync.TaskRunner;
import app.ui.MultiTaskRunnable;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.HashMap;

public final class SubscribeResultListener implements MapCallback {
    private final wm_Tablet_SettingsSubscribeActivity activity;
    private final int mode;


    public SubscribeResultListener(wm_Tablet_SettingsSubscribeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onMapResult(boolean success, HashMap map) {
        switch (mode) {
            case 0:
                handleLoadSuccess(success, map);
                break;
            default:
                handlePurchaseSuccess(success, map);
        }
    }

    private void handleLoadSuccess(boolean success, HashMap map) {
        MultiTaskRunnable task = new MultiTaskRunnable(activity, success, map, 6);
        TaskRunner.execute("main", task);
    }

    private void handlePurchaseSuccess(boolean success, HashMap map) {
        // A failed result queues nothing, and the activity gets no notice from this listener.
        if (success) {
            SheetActionTask task = new SheetActionTask(6, activity, map);
            TaskRunner.execute("main", task);
        }
    }
}

/*
 * Adapts main-activity callbacks by kind. A sheet change either schedules a MainResetRunnable on
 * "main", leaves selection mode while zeroing SyncManager.lastSyncTime, or shows the sync hint. A
 * list result is forwarded to an ActionRunnable on "main", kind 1 as a lock result and any other
 * kind as a lock-removal result, and a granted permission opens the import selector.
 */
package app.ui;

import androidx.activity.result.ActivityResultCallback;

import app.sheet.SheetsChangeListener;
import app.sync.ListResultCallback;
import app.sync.SyncManager;
import app.sync.TaskRunner;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

/**
 * Change, list-result and activity-result callbacks for
 * {@link wm_MainActivity}; {@code kind} selects the behaviour.
 */
public final class MainCallbackHandler implements
        SheetsChangeListener,
        ListResultCallback,
        ActivityResultCallback {

    public final wm_MainActivity activity;
    public final int kind;

    public MainCallbackHandler(wm_MainActivity activity, int kind) {
        this.kind      = kind;
        this.activity  = activity;
    }

    @Override
    public void onChanged()
    {
        switch (kind) {
            // Kind 0 posts a MainResetRunnable of kind 3; kind 1 and every unlisted kind reach the
            // default, which posts kind 2.
            case 0:
                TaskRunner.execute("main", new MainResetRunnable(activity, 3));
                break;
            // Kinds 2 and 4 run identical steps.
            case 2:
                activity.setSelectionMode(false);
                SyncManager.getInstance().lastSyncTime = 0;
                break;
            case 3:
                activity.showSyncHint();
                break;
            case 4:
                activity.setSelectionMode(false);
                SyncManager.getInstance().lastSyncTime = 0;
                break;
            default:
                TaskRunner.execute("main", new MainResetRunnable(activity, 2));
                break;
        }
    }

    @Override
    public void onResult(ArrayList data, boolean clearLock, boolean force) {
        switch (kind) {
            case 1:
                // lock result
                TaskRunner.execute("main",
                        new ActionRunnable(activity, clearLock, data, force, 1));
                break;
            default:
                // remove-lock result
                TaskRunner.execute("main",
                        new ActionRunnable(activity, clearLock, data, force, 0));
                break;
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // A denial does nothing; a null result would throw on unboxing.
        boolean granted = (Boolean) result;
        if (granted) {
            activity.showImportSelector();
        }
    }
}

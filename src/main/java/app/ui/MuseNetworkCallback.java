/*
 * Reports network gain and loss to one of two screens by queuing a task on the "main" runner
 * instead of doing the work inside the callback. Mode 0 targets a wm_MuseActivity through
 * MuseTask; every other mode targets a wm_Tablet_EditorMuseView through SheetActionTask action 3.
 * onAvailable passes the string "1" and onLost passes "0", so both targets get the same flag for
 * the same event.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.KeyEvent;

import app.sheet.SheetActionTask;
import app.sync.TaskRunner;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

public final class MuseNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback, which activities and views both implement, and cast back
     * according to mode; a mode that does not match the target's class throws ClassCastException
     * on the first callback.
     */
    public final KeyEvent.Callback target;

    public MuseNetworkCallback(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        switch (mode) {
            case 0: {
                // The base callback runs first in every branch, before the task is queued.
                super.onAvailable(network);
                wm_MuseActivity activity = (wm_MuseActivity) target;
                int i = wm_MuseActivity.defaultIndex;
                // The last argument 1 is the same for gain and loss; only the "1" or "0" string
                // carries the network state.
                TaskRunner.execute("main", new MuseTask(activity, "1", 1));
                break;
            }
            default: {
                super.onAvailable(network);
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) target;
                int i = wm_Tablet_EditorMuseView.defaultIndex;
                TaskRunner.execute("main", new SheetActionTask(3, view, "1"));
                break;
            }
        }
    }

    @Override
    public void onLost(Network network) {
        switch (mode) {
            case 0: {
                super.onLost(network);
                wm_MuseActivity activity = (wm_MuseActivity) target;
                int i = wm_MuseActivity.defaultIndex;
                TaskRunner.execute("main", new MuseTask(activity, "0", 1));
                break;
            }
            default: {
                super.onLost(network);
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) target;
                int i = wm_Tablet_EditorMuseView.defaultIndex;
                TaskRunner.execute("main", new SheetActionTask(3, view, "0"));
                break;
            }
        }
    }
}

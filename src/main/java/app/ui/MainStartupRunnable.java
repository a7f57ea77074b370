/*
 * Loads the default group's content in two steps picked by mode. Mode 0 polls until the group with
 * id "0" exists, then posts mode 1 to the main task runner with the same activity and index. Mode
 * 1 saves the group's content through the sheet manager and passes it, together with the index, to
 * a DeferredAction through a sheet change notification.
 */
package app.ui;

import co.renbevio.android.activities.wm_MainActivity;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.TaskRunner;

public final class MainStartupRunnable implements Runnable {
    public final int mode;
    public final wm_MainActivity activity;
    public final int index;

    public MainStartupRunnable(wm_MainActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int index = this.index;
        wm_MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                int TASK_FINISH_DETAIL_LOADING = wm_MainActivity.DEFAULT_FLAG;
                Group defaultGroup = GroupManager.getInstance().findById("0");

                // Wait until the default group has been loaded
                while (defaultGroup == null) {
                    try {
                        // Polls every 100 ms with no upper limit, so this blocks its thread until
                        // the group appears. An interrupt is rethrown as an unchecked
                        // RuntimeException.
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    defaultGroup = GroupManager.getInstance().findById("0");
                }

                TaskRunner.execute("main", new MainStartupRunnable(activity, index, 1));
                return;
            default:
                int TASK_FINISH_DETAIL_LOADING2 = wm_MainActivity.DEFAULT_FLAG;
                // The group is looked up again here, and if it is missing, nothing is done.
                defaultGroup = GroupManager.getInstance().findById("0");

                if (defaultGroup != null) {
                    SheetManager sheetManager = SheetManager.getInstance();
                    String groupGuid = defaultGroup.getGuid();
                    sheetManager.getClass();
                    String journalData = SheetManager.saveContent(groupGuid, null);
                    // The loaded content and index are handed on through DeferredAction.
                    SheetManager.getInstance().notifyChanged(false, new DeferredAction(index, 0, activity, journalData));
                }
                return;
        }
    }
}

package androidx.fragment.app;

import app.sync.SheetDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sheet-thread step on a list of sheets ({local_id}), picked by mode.
 */
public final class ClearSheetSyncTask implements Runnable {
    public final Object list;
    public final int mode;

    public ClearSheetSyncTask(Object list, int mode) {
        this.list = list;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            // Sheets the batch upload accepted no longer wait for a metadata upload (need_sync 1).
            SheetDatabase database = SheetDatabase.getInstance();
            database.lock.enter();
            for (Object accepted : (ArrayList) list) {
                String guid = (String) ((HashMap) accepted).get("local_id");
                database.query("UPDATE sheets set need_sync = 0 where guid = ? and need_sync = 1", new String[]{guid});
            }
            database.lock.leave();
        }
    }
}

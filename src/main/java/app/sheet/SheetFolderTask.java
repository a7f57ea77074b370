/*
 * Runs one batch change to sheets, chosen by mode, inside a database transaction and then passes
 * the caller's callback on. Modes 0, 1, 3 and any other value take guid strings and clear the pin,
 * clear the favorite, set the favorite or set the pin. Mode 2 takes Sheet objects and moves each
 * into its folder at the rank held in its type field, shifting existing rows to make room. Modes
 * 0, 1 and the default re-sort the manager and post the callback through UiActionTask mode 0 on
 * the main runner; modes 2 and 3 hand it to a notifyChanged call instead.
 */
package app.sheet;

import android.text.TextUtils;

import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.sync.SheetDatabase;
import app.sync.TaskRunner;

public final class SheetFolderTask implements Runnable {
    /**
     * Holds guid strings for every mode except 2, which expects Sheet objects; a wrong element
     * type fails with ClassCastException.
     */
    public final ArrayList items;
    public final SheetManager manager;
    public final ActionCallback callback;
    public final int mode;


    public SheetFolderTask(SheetManager manager, ArrayList sheets, ActionCallback callback, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.items = sheets;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                run_0();
                break;

            case 1:
                run_1();
                break;

            case 2:
                run_2();
                break;

            case 3:
                run_3();
                break;

            default:
                run_4();
                break;
        }
    }

    private void run_0() {
        String guid;
        Sheet sheet;
        SheetDatabase.getInstance().beginTransaction();
        for (Object obj : this.items) {
            guid = (String) obj;
            // Guids with the ext: prefix are never looked up, and guids with no matching sheet are
            // skipped silently.
            if (!guid.startsWith("ext:")) {
                sheet = manager.findSheet(guid);
                if (sheet != null) {
                    sheet.setPinned(false);
                }
            }
        }
        SheetDatabase.getInstance().endTransaction();
        // sortSheets returns before the callback is queued, and UiActionTask mode 0 then calls
        // onDone on the main runner.
        manager.sortSheets();
        TaskRunner.execute("main", new UiActionTask(0, callback));
    }

    private void run_1() {
        String guid;
        Sheet sheet;
        SheetDatabase.getInstance().beginTransaction();
        for (Object obj : this.items) {
            guid = (String) obj;
            if (!guid.startsWith("ext:")) {
                sheet = manager.findSheet(guid);
                if (sheet != null) {
                    sheet.setFavorite(false);
                }
            }
        }
        SheetDatabase.getInstance().endTransaction();
        manager.sortSheets();
        TaskRunner.execute("main", new UiActionTask(0, callback));
    }

    private void run_2() {
        String groupId;
        String gid;
        // Works on a reversed copy so items keeps its order. When several sheets share a folder
        // and rank, each later insert pushes the earlier ones down: A and B both at rank 0 are
        // processed as B then A, B shifts to 1 and A takes 0, so the list order survives.
        ArrayList sids = new ArrayList(this.items);
        Collections.reverse(sids);
        StringBuilder sb = new StringBuilder();
        SheetDatabase.getInstance().beginTransaction();
        Iterator iterator = sids.iterator();
        // groupId stays null only when the list is empty, and after the loop that decides which
        // listener is notified.
        groupId = null;
        while (iterator.hasNext()) {
            Sheet sheet = (Sheet) iterator.next();
            String gsummary = sheet.summary;
            String guid = sheet.guid;
            gid = gsummary == null ? "" : gsummary;
            // sheets without an existing, visible folder go to the root folder
            if (TextUtils.isEmpty(gid) || GroupManager.getInstance().findById(gid) == null
                    || GroupManager.getInstance().isHidden(gid)) {
                gid = "0";
            }
            if (groupId == null) {
                groupId = gid;
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(guid);
            } else if (groupId.equals(gid)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(guid);
            }
            SheetDatabase db = SheetDatabase.getInstance();
            int rank = sheet.type;
            Monitor lock = db.lock;
            // The lock is held per sheet across the conflict check, the shift and the move, so
            // these steps are not interleaved with other holders of db.lock.
            lock.enter();
            ArrayList sheets = db.query("SELECT guid FROM sheets where folder = ? and rank = ?", new String[]{gid, String.valueOf(rank)});
            // make room at the target rank
            if (!sheets.isEmpty()) {
                // Example: folder 5 holds ranks 0, 1 and 2 and the sheet targets rank 1; the rows
                // at 1 and 2 become 2 and 3. Rows with need_sync 2 or negative keep that value,
                // all others are marked need_sync 1.
                db.query("UPDATE sheets set rank = rank + 1, need_sync = 1 WHERE folder = ? and rank >= ? and need_sync >= 0 and need_sync <> 2", new String[]{gid, String.valueOf(rank)});
                db.query("UPDATE sheets set rank = rank + 1 WHERE folder = ? and rank >= ? and (need_sync = 2 or need_sync < 0)", new String[]{gid, String.valueOf(rank)});
            }
            // A missing row, a null value or an unparsable value leaves needSync at 0, which takes
            // the branch that marks the sheet for sync.
            sheets = db.query("SELECT need_sync from sheets where guid = ?", new String[]{guid});
            int needSync = 0;
            if (!sheets.isEmpty()) {
                String rval = (String) ((ArrayList) sheets.get(0)).get(0);
                rval = rval == null ? "" : rval;
                try {
                    needSync = Integer.parseInt(rval);
                } catch (Exception e) {
                }
            }
            if (needSync == 2) {
                db.query("UPDATE sheets set folder = ?, rank = ? where guid = ?", new String[]{gid, String.valueOf(rank), guid});
            } else {
                db.query("UPDATE sheets set folder = ?, rank = ?, need_sync = 1 where guid = ?", new String[]{gid, String.valueOf(rank), guid});
            }
            lock.leave();
        }
        SheetDatabase.getInstance().endTransaction();
        // A non-empty list notifies GroupManager, passing the manager and callback on through
        // TwoValueCallback mode 9; an empty list goes straight to manager.notifyChanged.
        if (groupId != null) {
            GroupManager.getInstance().notifyChanged(new androidx.navigation.ui.TwoValueCallback(9, manager, callback));
        } else {
            manager.notifyChanged(true, callback);
        }
    }

    private void run_3() {
        String guid;
        Sheet sheet;
        SheetDatabase.getInstance().beginTransaction();
        for (Object obj : this.items) {
            guid = (String) obj;
            if (!guid.startsWith("ext:")) {
                sheet = this.manager.findSheet(guid);
                if (sheet != null) {
                    sheet.setFavorite(true);
                }
            }
        }
        SheetDatabase.getInstance().endTransaction();
        // Unlike the other flag modes, favoriting skips sortSheets and hands the callback to the
        // manager's notifyChanged.
        this.manager.notifyChanged(true, this.callback);
    }

    private void run_4() {
        String guid;
        Sheet sheet;
        SheetDatabase.getInstance().beginTransaction();
        for (Object obj : this.items) {
            guid = (String) obj;
            if (!guid.startsWith("ext:")) {
                sheet = manager.findSheet(guid);
                if (sheet != null) {
                    sheet.setPinned(true);
                }
            }
        }
        SheetDatabase.getInstance().endTransaction();
        manager.sortSheets();
        TaskRunner.execute("main", new UiActionTask(0, callback));
    }
}

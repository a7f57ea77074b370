/*
 * Applies sync results to the sheets table inside a transaction, then reloads the manager if
 * anything changed. The two-argument constructor selects mode 0, which takes guid strings and
 * resets each sheet's version to -1 with need_sync 0. The three-argument constructor selects mode
 * 1, which takes maps of incoming fields and copies fav, pin and content markers onto matching
 * local rows whose need_sync and need_sync_content values allow it.
 */
package app.sheet;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.sync.SheetDatabase;
import app.sync.SyncManager;

public final class SheetSyncTask implements Runnable {
    public final SheetManager manager;
    public final ArrayList sheets;
    public final int mode;


    public SheetSyncTask(SheetManager manager, ArrayList sheets) {
        mode = 0;
        this.manager = manager;
        this.sheets = sheets;
    }

    public SheetSyncTask(SheetManager manager, ArrayList sheets, ArrayList ext) {
        mode = 1;
        this.manager = manager;
        this.sheets = sheets;
    }

    @Override
    public void run() {
        if (mode==0) run_0();
        else run_1();
    }

    private void run_0() {
        final SheetDatabase db = SheetDatabase.getInstance();
        db.beginTransaction();
        boolean needSync = false;
        for (Object obj : this.sheets) {
            // The flag turns true on the first element, so the reload happens only for a non-empty
            // list.
            if (!needSync) needSync = true;
            String guid = (String) obj;
            db.query("UPDATE sheets set version = -1, need_sync = 0 where guid = ?", new String[]{guid});
        }
        db.endTransaction();
        if (needSync) manager.reloadSheets(false);
    }

    private void run_1() {
        String local_id;
        String content_usn;
        int h_content_usn;
        String zip_md5;
        String v2;
        boolean v2_bool;
        int apiVer;
        String fav;
        String pin;
        final SheetDatabase db = SheetDatabase.getInstance();
        String sheet_content;
        String sheet_fav;
        String sheet_pin;
        int need_sync;
        int need_sync_content;
        String sql;
        String[] param;
        db.beginTransaction();
        boolean needUpdate = false;
        for (Object obj : this.sheets) {
            HashMap sheet_raw = (HashMap) obj;
            // Each element is a HashMap with string values under local_id, content_usn, zip_md5,
            // v2, fav and pin.
            local_id = (String) sheet_raw.get("local_id");
            HashSet introductionGuids = (HashSet) db.getIntroductionGuids();
            // Sheets whose guid is in the introduction set are left untouched.
            if (introductionGuids.contains(local_id)) continue;
            content_usn = (String) sheet_raw.get("content_usn");
            content_usn = content_usn == null ? "" : content_usn;
            h_content_usn = 0;
            try {
                // A missing or non-numeric content_usn becomes 0; v2 below works the same way, so
                // only a value parsing to 1 gives api version 2.
                h_content_usn = Integer.parseInt(content_usn);
            } catch (Exception e) {
            }
            zip_md5 = (String) sheet_raw.get("zip_md5");
            zip_md5 = zip_md5 == null ? "" : zip_md5;
            v2 = (String) sheet_raw.get("v2");
            v2_bool = false;
            try {
                int rval = Integer.parseInt(v2);
                v2_bool = rval == 1;
            } catch (Exception e) {
            }
            // v2 sheets are stored with api version 2
            apiVer = v2_bool ? 2 : 1;
            fav = (String) sheet_raw.get("fav");
            pin = (String) sheet_raw.get("pin");
            // Columns come back by index: 2 is need_sync, 3 need_sync_content, 4 content, 5 fav
            // and 6 pin; a guid with no local row is skipped entirely.
            ArrayList guids = db.query("SELECT version, version_content, need_sync, need_sync_content, content, fav, pin FROM sheets where guid = ?", new String[]{local_id});
            sheet_content = null;
            sheet_fav = null;
            sheet_pin = null;
            need_sync = 0;
            need_sync_content = 0;
            if (!guids.isEmpty()) {
                try {
                    // sheet_content is reused as scratch for the two counters before it holds the
                    // content column; a null or unparsable counter stays 0.
                    sheet_content = (String) ((ArrayList) guids.get(0)).get(2);
                    sheet_content = sheet_content == null ? "" : sheet_content;
                    need_sync = Integer.parseInt(sheet_content);
                } catch (Exception e) {
                }
                try {
                    sheet_content = (String) ((ArrayList) guids.get(0)).get(3);
                    sheet_content = sheet_content == null ? "" : sheet_content;
                    need_sync_content = Integer.parseInt(sheet_content);
                } catch (Exception e) {
                }
                sheet_content = (String) ((ArrayList) guids.get(0)).get(4);
                sheet_fav = (String) ((ArrayList) guids.get(0)).get(5);
                sheet_fav = (sheet_fav == null ? "" : sheet_fav);
                sheet_pin = (String) ((ArrayList) guids.get(0)).get(6);
                sheet_pin = (sheet_pin == null ? "" : sheet_pin);
                sql = null;
                param = null;
                // Rows with negative need_sync receive nothing. Fav and pin are copied only when
                // the incoming value is non-empty, differs from the local one, and need_sync is
                // exactly 0.
                if (need_sync >= 0) {
                    if (!TextUtils.isEmpty(fav) && !sheet_fav.equals(fav) && need_sync == 0) {
                        db.query("UPDATE sheets set get_api_ver = ?, fav = ? where guid = ?",
                                new String[]{String.valueOf(apiVer), fav, local_id});
                        needUpdate = true;
                    }
                    if (!TextUtils.isEmpty(pin) && !sheet_pin.equals(pin) && need_sync == 0) {
                        db.query("UPDATE sheets set get_api_ver = ?, pin = ? where guid = ?",
                                new String[]{String.valueOf(apiVer), pin, local_id});
                        needUpdate = true;
                    }
                    // Content is marked for sync only when need_sync_content is 0, local content
                    // is non-empty and zip_md5 is empty. Example: content_usn 17 and v2 1 write
                    // version_content 17, need_sync_content 1 and get_api_ver 2.
                    if (need_sync_content != 0 || TextUtils.isEmpty(sheet_content) || !TextUtils.isEmpty(zip_md5)) {
                        /* skip */
                    } else {
                        sql = "UPDATE sheets set version_content = ?, need_sync_content = 1, get_api_ver = ? where guid = ?";
                        needUpdate = true;
                        param = new String[]{String.valueOf(h_content_usn), String.valueOf(apiVer), local_id};
                    }
                }
                if (sql != null) {
                    db.query(sql, param);
                }
            }
        }
        db.endTransaction();
        if (needUpdate) {
            // The timer reset and reload run once per batch, after the transaction ends, and only
            // when some row was written.
            SyncManager.getInstance().resetTimer();
            this.manager.reloadSheets(true);
        }
    }
}

package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sheet.Sheet;
import app.sheet.SheetManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The database under every job, through the SQLCipher stand-in: what a restart of the app (a new
 * SheetDatabase on the same file) finds again, and what its start-up repairs.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetDatabaseTest {
    private static String cell(SheetDatabase db, String sql, String arg) {
        ArrayList rows = db.query(sql, new String[]{arg});
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    @Test
    public void reopenKeepsTablesAndRowsAndRepairsState() {
        SheetDatabase db = SheetDatabase.getInstance();
        String text = "# Plan\nfirst line";
        String guid = SheetManager.saveContent("0", text);
        db.setInfo("dark", "dark_theme");
        // the app stopped while this sheet was being uploaded
        db.execute("UPDATE sheets SET need_sync = 3 WHERE guid = ?", new String[]{guid});
        db.upsertAttachment("abcd1.png", "one.png");
        db.upsertAttachment("efgh2.png", "two.png");
        db.execute("UPDATE attachments SET need_sync = -3 WHERE key = ?", new String[]{"efgh2.png"});
        // a file written by an older build, before the pin and locked columns
        db.execute("ALTER TABLE sheets DROP COLUMN pin", null);
        db.execute("ALTER TABLE groups DROP COLUMN locked", null);

        SheetDatabase reopened = new SheetDatabase();
        assertEquals(23, reopened.query("PRAGMA table_info(sheets)", null).size());
        assertEquals(18, reopened.query("PRAGMA table_info(groups)", null).size());
        Sheet sheet = reopened.getSheet(guid);
        assertEquals(text, sheet.text);
        assertTrue(sheet.loaded);
        assertEquals("dark", reopened.getInfo("dark_theme"));

        // the interrupted upload is queued again, with its text
        assertEquals("2", cell(reopened, "SELECT need_sync FROM sheets WHERE guid = ?", guid));
        ArrayList toSync = reopened.getSheetsToSync();
        assertEquals(1, toSync.size());
        assertEquals(guid, ((HashMap) toSync.get(0)).get("local_id"));
        assertEquals(text, ((HashMap) toSync.get(0)).get("content"));

        // a dropped attachment is gone, the other still waits for upload
        assertEquals(null, cell(reopened, "SELECT need_sync FROM attachments WHERE key = ?", "efgh2.png"));
        assertEquals("2", cell(reopened, "SELECT need_sync FROM attachments WHERE key = ?", "abcd1.png"));
        assertEquals("one.png", cell(reopened, "SELECT original_filename FROM attachments WHERE key = ?", "abcd1.png"));
    }
}

/*
 * Runs SyncManager with no reachable server and reads the sheets and attachments tables directly
 * to see each row's need_sync state. The tests cover the flags an edit sets, sync rounds that get
 * no answer, the timer's pass after a login, and an attachment upload attempted without an
 * account. drain posts a latch countdown to a named TaskRunner queue and fails the test if it has
 * not run within 30 seconds. After each test, reset logs out, clears the database and resets
 * SyncManager so the shared singletons start the next test empty.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.sheet.Sheet;
import app.sheet.SheetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 54-55 without a server: what an edit queues for upload, what a failed upload leaves queued,
 * and what happens to an attachment the sync cannot send.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private static String cell(String sql, String arg) {
        ArrayList rows = SheetDatabase.getInstance().query(sql, new String[]{arg});
        // Gives the first column of the first row as a String, or null when no row matches.
        return rows.isEmpty() ? null : (String) ((ArrayList) rows.get(0)).get(0);
    }

    private static void drain(String queue) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.execute(queue, done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @After
    public void reset() {
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountManager.getInstance().logout();
        }
        SheetDatabase.getInstance().clearAll();
        SyncManager.getInstance().resetState();
    }

    @Test
    public void editsAreQueuedAndFailedUploadsStayQueued() {
        SyncManager sync = SyncManager.getInstance();
        String guid = SheetManager.saveContent("0", "first text");
        // a new sheet goes up whole, text included
        assertEquals("2", cell("SELECT need_sync FROM sheets WHERE guid = ?", guid));
        // need_sync_content stays 0 because need_sync 2 already sends the text along with the
        // sheet.
        assertEquals("0", cell("SELECT need_sync_content FROM sheets WHERE guid = ?", guid));

        // an upload that gets no answer: taken (3), then offered again by the next round
        sync.runSync();
        // The round marks the sheet as taken (3) and, with no answer, ends with activeJobs back at
        // 0, so no job is counted as still running.
        assertEquals("3", cell("SELECT need_sync FROM sheets WHERE guid = ?", guid));
        assertEquals(0, sync.activeJobs);
        sync.runSync();
        assertEquals("3", cell("SELECT need_sync FROM sheets WHERE guid = ?", guid));
        assertEquals(0, sync.activeJobs);

        // once on the server, a text edit queues the content and a flag queues the sheet's fields
        SheetDatabase.getInstance().execute("UPDATE sheets SET need_sync = 0, version = 1 WHERE guid = ?", new String[]{guid});
        Sheet sheet = SheetDatabase.getInstance().getSheet(guid);
        sheet.updateContent(0, "first text, edited");
        sheet.saveToDatabase();
        // Once version 1 and need_sync 0 mark the sheet as on the server, a text edit sets only
        // need_sync_content, and the new text is saved locally.
        assertEquals("1", cell("SELECT need_sync_content FROM sheets WHERE guid = ?", guid));
        assertEquals("0", cell("SELECT need_sync FROM sheets WHERE guid = ?", guid));
        assertEquals("first text, edited", cell("SELECT content FROM sheets WHERE guid = ?", guid));
        sheet.setFavorite(true);
        // setFavorite writes fav and sets need_sync to 1 at once, with no saveToDatabase call.
        assertEquals("1", cell("SELECT need_sync FROM sheets WHERE guid = ?", guid));
        assertEquals("1", cell("SELECT fav FROM sheets WHERE guid = ?", guid));
    }

    /** The timer's pass while logged in, every request failing: nothing is lost or unqueued. */
    @Test
    public void passWithoutServerKeepsChangesQueued() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on background threads are collected in crashes, so the test can fail on
        // them instead of letting them pass unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            SyncManager sync = SyncManager.getInstance();
            String fresh = SheetManager.saveContent("0", "never uploaded");
            String edited = SheetManager.saveContent("0", "uploaded once");
            // This sheet is made to look uploaded before, with only its text still pending.
            SheetDatabase.getInstance().execute("UPDATE sheets SET need_sync = 0, need_sync_content = 1 WHERE guid = ?", new String[]{edited});

            AccountManager.getInstance().onLogin("tk-sync", "u-sync");
            long deadline = System.currentTimeMillis() + 20000L;
            // Polls for up to 20 seconds until the timer's pass records an attempt in lastAttempt.
            while (sync.lastAttempt == 0L && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
            assertTrue("the pass tried to upload the edited text", sync.lastAttempt > 0L);
            AccountManager.getInstance().logout();
            // Both queues are drained twice, so that work one queue hands to the other during the
            // first round also gets to run.
            for (int round = 0; round < 2; round++) {
                drain("co.renbevio.android.apischeduler_thread");
                drain("co.renbevio.android.api_thread");
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("[]", crashes.toString());
            assertEquals(0, sync.retryIndex);
            // The never-uploaded sheet may stay at 2 or be left taken at 3, depending on how far
            // the pass got; either value keeps it queued.
            assertTrue(cell("SELECT need_sync FROM sheets WHERE guid = ?", fresh).matches("[23]"));
            assertEquals("1", cell("SELECT need_sync_content FROM sheets WHERE guid = ?", edited));
            assertEquals("uploaded once", cell("SELECT content FROM sheets WHERE guid = ?", edited));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void attachmentQueueAndUploadWithoutLogin() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo[1].png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 PNG is written under a name holding square brackets.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IntHolder width = new IntHolder();
        IntHolder height = new IntHolder();
        TaggedText name = new TaggedText("");
        String key = AttachmentCache.getInstance().storeFile(image, false, width, height, name);
        assertNotNull(key);
        assertEquals(40, width.value);
        // storeFile reports the width in the IntHolder and gives back the name with its square
        // brackets turned into parentheses.
        assertEquals("photo(1).png", name.text);
        assertNotNull(AttachmentCache.getInstance().getOriginal(key));
        assertEquals("2", cell("SELECT need_sync FROM attachments WHERE key = ?", key));

        // the upload step started as the pass starts it, with no account: the row is dropped
        SyncManager sync = SyncManager.getInstance();
        // pendingCount is raised by hand because the task lowers it when it finishes, which brings
        // it back to 0 below.
        sync.pendingCount++;
        new AttachmentTask(sync, key, 0).run();
        // With no account, the task marks the row -3 instead of uploading it.
        assertEquals("-3", cell("SELECT need_sync FROM attachments WHERE key = ?", key));
        drain("co.renbevio.android.apischeduler_thread");
        assertEquals(0, sync.pendingCount);
        // Building a new SheetDatabase runs its start-up repair, which deletes the row marked -3.
        new SheetDatabase();
        assertNull("the next start removes it", cell("SELECT need_sync FROM attachments WHERE key = ?", key));

        // a download is handed out once
        SheetDatabase.getInstance().execute("INSERT INTO attachments (key, need_sync) VALUES (?, 1)", new String[]{"wxyz9.png"});
        // need_sync 1 marks a pending download; popPendingAttachment returns its key and does not
        // hand it out again.
        assertEquals("wxyz9.png", SheetDatabase.getInstance().popPendingAttachment());
        assertNull(SheetDatabase.getInstance().popPendingAttachment());
    }
}

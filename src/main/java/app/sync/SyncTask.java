/*
 * Runs attachment work for a SyncManager on a background runner, in one of two modes fixed at
 * construction. Mode 0 compares the server's image URLs with the image keys referenced by sheets,
 * sheet history, the nickname and the pending queue. It deletes unreferenced server images one at
 * a time, records used local originals that are missing on the server with upsertAttachment, and
 * then posts SyncTask2 mode 1 to the API scheduler runner. Any other mode posts the server's URL
 * set to the main runner as an AttachmentUploadTask, or on failure waits one second and posts
 * SyncTask2 mode 5.
 */
package app.sync;

import android.os.SystemClock;

import com.google.common.util.concurrent.Monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.identity.IdentityProvider;
import markdown.MarkdownParser;

public final class SyncTask implements Runnable {

    public final int mode;
    public final SyncManager state;
    public final boolean success;
    public final ArrayList items;

    public SyncTask(SyncManager state, boolean success, ArrayList items, int mode) {
        this.mode = mode;
        this.state = state;
        this.success = success;
        this.items = items;
    }

    @Override
    public final void run() {
        int kind = this.mode;
        ArrayList data = this.items;
        boolean ok = this.success;
        SyncManager st = this.state;
        switch (kind) {

        case 0:
            // Mode 0 acts only on success. A failed list does nothing here and posts no follow-up
            // task.
            if (ok) {
                // Server image URLs, taken from the url entry of each map.
                HashSet hashSet = new HashSet();
                if (data != null) {
                    Iterator it = data.iterator();
                    while (it.hasNext()) {
                        HashMap map = (HashMap) it.next();
                        String url = (String) map.get("url");
                        hashSet.add(url);
                    }
                }
                HashSet usedImages = new HashSet();
                MarkdownParser converter = new MarkdownParser();
                SheetDatabase db = SheetDatabase.getInstance();
                ArrayList contentList = new ArrayList();
                // start read from db
                Monitor monitor = db.lock;
                // Both tables are read under the database monitor, and the content is scanned
                // after the monitor is released.
                monitor.enter();
                ArrayList sheetRows = db.query("SELECT content FROM sheets", null);
                ArrayList historyRows = db.query("SELECT content FROM sheets_history", null);
                monitor.leave();
                if (!sheetRows.isEmpty()) {
                    for (Iterator iter = sheetRows.iterator(); iter.hasNext();) {
                        ArrayList cols = (ArrayList) iter.next();
                        Object obj = cols.get(0);
                        contentList.add((String) obj);
                    }
                }
                if (!historyRows.isEmpty()) {
                    for (Iterator iter = historyRows.iterator(); iter.hasNext();) {
                        ArrayList cols = (ArrayList) iter.next();
                        Object obj = cols.get(0);
                        contentList.add((String) obj);
                    }
                }
                // collect key from content
                if (!contentList.isEmpty()) {
                    for (Iterator iter = contentList.iterator(); iter.hasNext();) {
                        String content = (String) iter.next();
                        HashSet keys = converter.collectImageKeys(content);
                        if (!keys.isEmpty()) {
                            usedImages.addAll(keys);
                        }
                    }
                }
                // Image keys found in the nickname count as in use too.
                if (SessionState.getInstance().nickname != null) {
                    HashSet keys = converter.collectImageKeys(SessionState.getInstance().nickname);
                    if (!keys.isEmpty()) {
                        usedImages.addAll(keys);
                    }
                }
                SessionState editorState = SessionState.getInstance();
                // keep images that are still queued locally
                ArrayList bucket = new ArrayList();
                // Keys still in the pending queue are kept even if no content refers to them yet.
                bucket.addAll(editorState.pendingQueue);
                if (!bucket.isEmpty()) {
                    usedImages.addAll(bucket);
                }
                // delete remote images
                HashSet removeSet = new HashSet();
                // A server URL is removed only when it is absent from every collected key set.
                for (Iterator iter = hashSet.iterator(); iter.hasNext();) {
                    String remote = (String) iter.next();
                    boolean contains = usedImages.contains(remote);
                    if (!contains) {
                        removeSet.add(remote);
                    }
                }
                if (!removeSet.isEmpty()) {
                    for (Iterator iter = removeSet.iterator(); iter.hasNext();) {
                        String remote = (String) iter.next();
                        boolean[] done = new boolean[] { false };
                        // Each delete blocks this thread, checking done[0] every 100 ms until it
                        // becomes true, so deletions run one after another. The local attachment
                        // record and thumbnails are dropped afterwards.
                        IdentityProvider.getMainProvider().deleteFile(remote, new ResponseDispatcher(26, done));
                        while (!done[0]) {
                            SystemClock.sleep(100);
                        }
                        // drop the local attachment record
                        db.deleteAttachment(remote);
                        // delete thumbnail images
                        AttachmentCache cache = AttachmentCache.getInstance();
                        cache.deleteThumbnails(remote);
                    }
                }
                // collect local images that are missing on the server
                HashSet uploadSet = new HashSet();
                // A used key is recorded only if it is not already on the server and its original
                // file exists in the attachment cache.
                for (Iterator iter = usedImages.iterator(); iter.hasNext();) {
                    Object cachekey = iter.next();
                    String key = (String) cachekey;
                    boolean removedKey = hashSet.contains(key);
                    if (removedKey) {
                        continue;
                    }
                    AttachmentCache cache = AttachmentCache.getInstance();
                    File file = cache.getOriginal(key);
                    if (file != null && file.exists()) {
                        uploadSet.add(key);
                    }
                }
                if (!uploadSet.isEmpty()) {
                    for (Iterator iter = uploadSet.iterator(); iter.hasNext();) {
                        String key = (String) iter.next();
                        // The same key is passed as both arguments.
                        db.upsertAttachment(key, key);
                    }
                }
                // continue on the api scheduler thread
                TaskRunner.execute("co.renbevio.android.apischeduler_thread", new SyncTask2(st, 1));
            }
            return;
        default:

            // check upload status
            if (ok) {
                // Only the url entry of each map is kept, as a set, for AttachmentUploadTask mode
                // 1.
                HashSet set = new HashSet();
                if (data != null) {
                    for (Iterator iterator = data.iterator(); iterator.hasNext();) {
                        HashMap map = (HashMap) iterator.next();
                        String usn = (String) map.get("url");
                        set.add(usn);
                    }
                }
                // push callback message into ui thread
                TaskRunner.execute("main", new AttachmentUploadTask(st, set, 1));
            } else {
                // retry after a short delay
                SystemClock.sleep(1000);
                TaskRunner.execute("main", new SyncTask2(st, 5));
            }
            return;
        }
    }
}

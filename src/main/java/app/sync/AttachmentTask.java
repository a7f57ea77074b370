/*
 * Moves one attachment between the local AttachmentCache and the files server, with SyncManager
 * driving the scheduling and the SheetDatabase attachments table recording each outcome in
 * need_sync. An upload encrypts the original with a password that DisplayUtils.md5 derives from
 * the user id, sends it as Base64 chunks, confirms it with a HEAD request and then registers it.
 * Throughout, this thread blocks by polling one-element flag arrays that the response callbacks
 * receive. A download reverses the steps into the cache's nested folders. Both paths end by
 * queuing a SyncTask2 on the scheduler thread, so the manager continues after each attachment
 * whatever the outcome.
 */
package app.sync;

import android.os.SystemClock;
import android.util.Base64;

import app.io.FileCopier;
import app.identity.IdentityProvider;
import app.util.BoolRef;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Action 0 encrypts and uploads a cached attachment. Action 1 downloads and decrypts one. Any
 * other value only drops the key from pendingIds.
 */
public final class AttachmentTask implements Runnable {
    /**
     * Where the encrypted chunks are posted; a setting, so a run can point it at another host.
     */
    public static String uploadUrl = "https://api.example/latest/upload";

    public final int action;
    public final SyncManager manager;
    /**
     * Attachment key, used as the file name in the cache, as the name and url sent to the server
     * and as the row key in the attachments table.
     */
    public final String key;

    public AttachmentTask(SyncManager syncManager, String str, int i) {
        this.action = i;
        this.manager = syncManager;
        this.key = str;
    }

    @Override
    public final void run() {
        int action = this.action;
        String key = this.key;
        SyncManager syncManager = this.manager;
        switch (action) {
            case 0: {
                AttachmentCache cache = AttachmentCache.getInstance();
                String fileKey = this.key;
                File file = cache.getOriginal(fileKey);
                finish:
                {
                    // Uploads only when the cached original exists and a user is logged in;
                    // otherwise the else branch asks the provider to delete the server copy and
                    // the row is marked -3.
                    if (file != null && AccountManager.getInstance().isLoggedIn()) {
                        // Size of the unencrypted original, reported as size with every chunk and
                        // again at registration.
                        long length = file.length();
                        File tempFile = FileHolder.createTempFile();
                        String password = DisplayUtils.md5(AccountManager.getInstance().userId);
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(file);
                        // encryptFiles writes an archive of the single original into tempFile
                        // under the user-derived password; on false the temp file is deleted and
                        // the row falls through to -3.
                        if (DisplayUtils.encryptFiles(tempFile, arrayList, password)) {
                            // Flag 2 is Base64.NO_WRAP, so the string has no line breaks and every
                            // character counts toward total and the chunk offsets.
                            String encoded = Base64.encodeToString(FileHolder.readBytes(tempFile), 2);
                            tempFile.delete();
                            // position, aborted and each chunk's chunkDone are one-element arrays
                            // handed to the callbacks; this loop reads position to pick the next
                            // chunk and aborted to stop.
                            int[] position = {0};
                            int total = encoded.length();
                            boolean[] aborted = {false};
                            while (true) {
                                int offset = position[0];
                                if (offset < total) {
                                    // the encoded file is uploaded in chunks of at most 4194304 characters
                                    int chunkLength = Math.min(4194304, total - offset);
                                    // Worked example: with total 10,000,000 and position
                                    // 8,388,608, chunkLength is min(4,194,304, 1,611,392) =
                                    // 1,611,392, the final piece.
                                    String chunk = encoded.substring(position[0], position[0] + chunkLength);
                                    boolean[] chunkDone = {false};
                                    IdentityProvider provider = IdentityProvider.getMainProvider();
                                    int chunkPosition = position[0];
                                    ParagraphHandler paragraphHandler = new ParagraphHandler(syncManager, position, chunk, chunkDone, fileKey, aborted);
                                    if (!AccountManager.getInstance().isLoggedIn()) {
                                        // While logged out, SyncDelayTask receives the same arrays
                                        // in place of a network request.
                                        TaskRunner.execute(null, new SyncDelayTask(syncManager, false, position, chunk, chunkDone, false, fileKey, false, false, false, aborted));
                                    } else {
                                        String name = fileKey;
                                        HashMap hashMap = new HashMap();
                                        hashMap.put("name", name);
                                        hashMap.put("content", chunk);
                                        hashMap.put("position", String.valueOf(chunkPosition));
                                        hashMap.put("size", String.valueOf(length));
                                        // The chunk, its start offset and the original size go in
                                        // one JSON body under the raw# entry, posted to uploadUrl
                                        // with the account token.
                                        String json = new JSONObject(hashMap).toString();
                                        HashMap hashMap2 = new HashMap();
                                        hashMap2.put("raw#", json);
                                        new HttpRequest("", AccountManager.getInstance().getToken(), hashMap2, new ResponseDispatcher(provider, paragraphHandler, 16)).execute(uploadUrl, null);
                                    }
                                    // Blocks this worker in 100 ms steps until the chunk's
                                    // callback sets chunkDone.
                                    while (!chunkDone[0]) {
                                        SystemClock.sleep(100L);
                                    }
                                    // Stops early on logout or when a callback set aborted;
                                    // position then stays below total and the checks below are
                                    // skipped.
                                    if (!AccountManager.getInstance().isLoggedIn() || aborted[0]) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Only a fully sent file is checked and registered; a partial upload
                            // goes straight to the SyncTask2 scheduling and leaves the row as it
                            // was.
                            if (position[0] >= total) {
                                try {
                                    // A HEAD request on the files host confirms that the server
                                    // holds the file; a non-200 code or any exception leaves the
                                    // block without changing the row.
                                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(IdentityProvider.filesHost + "file/" + fileKey).openConnection();
                                    httpURLConnection.setConnectTimeout(10000);
                                    httpURLConnection.setReadTimeout(10000);
                                    httpURLConnection.setRequestMethod("HEAD");
                                    if (httpURLConnection.getResponseCode() != 200) {
                                        break finish;
                                    }
                                } catch (Exception unused) {
                                    break finish;
                                }
                                boolean[] registered = {false};
                                // Registers the key and original size with the file endpoint,
                                // repeating until the listener sets registered or the user logs
                                // out; requestDone is fresh each round and polled in 100 ms steps.
                                do {
                                    boolean[] requestDone = {false};
                                    IdentityProvider provider2 = IdentityProvider.getMainProvider();
                                    SyncAndMenuListener syncAndMenuListener = new SyncAndMenuListener(syncManager, fileKey, registered, requestDone);
                                    if (!AccountManager.getInstance().isLoggedIn()) {
                                        // While logged out, a failed result goes to the listener
                                        // instead of a request.
                                        syncAndMenuListener.onSyncResult(false, 0L, 0L);
                                    } else {
                                        String url = fileKey;
                                        HashMap hashMap3 = new HashMap();
                                        hashMap3.put("url", url);
                                        hashMap3.put("size", String.valueOf(length));
                                        new HttpRequest("file", AccountManager.getInstance().getToken(), hashMap3, new ResponseDispatcher(provider2, syncAndMenuListener, 21)).sendDefault();
                                    }
                                    while (!requestDone[0]) {
                                        SystemClock.sleep(100L);
                                    }
                                } while (AccountManager.getInstance().isLoggedIn() && !registered[0]);
                            }
                            // Every path through a successful encryption, finished or not, skips
                            // the -3 marking below.
                            break finish;
                        } else {
                            tempFile.delete();
                        }
                    } else {
                        IdentityProvider.getMainProvider().deleteFile(fileKey, null);
                    }
                    // Reached when the original is missing, the user is logged out or encryption
                    // failed; need_sync -3 is written inside the database lock.
                    SheetDatabase db = SheetDatabase.getInstance();
                    db.lock.enter();
                    db.query("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{fileKey});
                    db.lock.leave();
                }
                // Runs on every outcome of the upload branch, handing control back to the sync
                // manager through SyncTask2 with argument 2.
                TaskRunner.execute("co.renbevio.android.apischeduler_thread", new SyncTask2(syncManager, 2));
                return;
            }
            case 1: {
                BoolRef missing = new BoolRef();
                BoolRef retry = new BoolRef();
                // download fills retry and missing as out-parameters and uses a 30 second timeout;
                // the bytes are Base64 text, decoded below.
                byte[] data = DisplayUtils.download(IdentityProvider.filesHost + "file/" + key, 30000, retry, missing);
                boolean decryptFailed = false;
                boolean saved = false;
                // Without data or without a login, decryptFailed and saved stay false, so the
                // outcome below depends on missing and retry alone.
                if (data != null && AccountManager.getInstance().isLoggedIn()) {
                    byte[] decoded = Base64.decode(data, 2);
                    File tempFile = FileHolder.createTempFile();
                    // encryptedFile is null when the temp file could not be created or the write
                    // failed; that case counts as a decrypt failure.
                    File encryptedFile = (tempFile == null || FileHolder.writeBytes(tempFile, decoded)) ? tempFile : null;
                    if (encryptedFile != null && encryptedFile.exists()) {
                        String password = DisplayUtils.md5(AccountManager.getInstance().userId);
                        // Each download unzips into its own new folder under the cache directory,
                        // named by generateId.
                        File outputDir = new File(FileHolder.getCacheDirectory(), DisplayUtils.generateId());
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }
                        // A false result from unzip means the password did not open the
                        // archive. That counts toward err_count.
                        File decryptedDir = DisplayUtils.unzip(encryptedFile, outputDir, password) ? outputDir : null;
                        decryptFailed = decryptedDir == null;
                        if (decryptedDir != null) {
                            // The archive must contain a file named exactly after the key.
                            File source = new File(decryptedDir, key);
                            AttachmentCache cache = AttachmentCache.getInstance();
                            // attachments live in nested folders named after the first four characters of the key
                            StringBuilder sb = new StringBuilder();
                            // For key abcd1234 this builds a/b/c/d/, so the file lands at
                            // attachmentDir/a/b/c/d/abcd1234; a key shorter than four characters
                            // throws StringIndexOutOfBoundsException here.
                            sb.append(key.charAt(0));
                            sb.append("/");
                            sb.append(key.charAt(1));
                            sb.append("/");
                            sb.append(key.charAt(2));
                            sb.append("/");
                            sb.append(key.charAt(3));
                            sb.append("/");
                            File targetDir = new File(cache.attachmentDir, sb.toString());
                            targetDir.mkdirs();
                            File target = new File(targetDir, key);
                            boolean copied = false;
                            try {
                                // Success requires the copy to finish without an exception and
                                // the target file to exist afterwards.
                                FileCopier.copy(source, target);
                                copied = true;
                            } catch (IOException unused2) {
                            }
                            if (copied && target.exists()) {
                                // Drops the small, medium, medium+ and large variants of the
                                // replaced file so none made from an older copy remains, then
                                // notifies the listener with code 0.
                                cache.removeVariant(key, "small");
                                cache.removeVariant(key, "medium");
                                cache.removeVariant(key, "medium+");
                                cache.removeVariant(key, "large");
                                cache.notifyListener(0, key);
                                saved = true;
                            }
                            try {
                                // The unzip folder is removed whether or not the copy succeeded;
                                // errors while deleting are ignored.
                                FileCopier.deleteRecursively(decryptedDir);
                            } catch (IOException unused3) {
                            }
                        }
                        // The downloaded archive is deleted whenever it was written.
                        encryptedFile.delete();
                    } else {
                        decryptFailed = true;
                    }
                }
                // Nothing is written to the table while logged out; the row keeps its state.
                if (AccountManager.getInstance().isLoggedIn()) {
                    // Order of precedence: a saved file sets need_sync to 0, a missing server file
                    // gives up with -3, and anything else asks for another try.
                    if (saved) {
                        SheetDatabase db = SheetDatabase.getInstance();
                        db.lock.enter();
                        db.query("UPDATE attachments set need_sync = 0 WHERE key = ?", new String[]{key});
                        db.lock.leave();
                    } else if (missing.value) {
                        SheetDatabase db = SheetDatabase.getInstance();
                        db.lock.enter();
                        db.query("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{key});
                        db.lock.leave();
                        // The key joins the cache's keySet and listeners get code -1, as after the
                        // last decrypt failure below.
                        AttachmentCache cache = AttachmentCache.getInstance();
                        cache.keySet.add(key);
                        cache.notifyListener(-1, key);
                    } else {
                        SheetDatabase db = SheetDatabase.getInstance();
                        db.lock.enter();
                        boolean keepSyncing;
                        if (decryptFailed) {
                            ArrayList rows = db.query("SELECT err_count FROM attachments WHERE key = ?", new String[]{key});
                            int errCount;
                            if (!rows.isEmpty()) {
                                // A null or non-numeric err_count reads as 0.
                                String value = (String) ((ArrayList) rows.get(0)).get(0);
                                String text = value != null ? value : "";
                                try {
                                    errCount = Integer.parseInt(text);
                                } catch (Exception unused4) {
                                    errCount = 0;
                                }
                            } else {
                                errCount = 0;
                            }
                            // Gives up on the fourth decrypt failure: a stored 3 gives 3 + 1 = 4
                            // and marks -3, while a stored 2 gives 3 and is raised to 3 with
                            // need_sync 1.
                            if (errCount + 1 >= 4) {
                                db.query("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{key});
                                keepSyncing = false;
                            } else {
                                db.query("UPDATE attachments set need_sync = 1, err_count = err_count + 1 WHERE key = ?", new String[]{key});
                                keepSyncing = true;
                            }
                        } else {
                            // Other failures, such as a failed download, ask for another try
                            // without raising err_count.
                            db.query("UPDATE attachments set need_sync = 1 WHERE key = ?", new String[]{key});
                            keepSyncing = true;
                        }
                        db.lock.leave();
                        if (!keepSyncing) {
                            AttachmentCache cache = AttachmentCache.getInstance();
                            cache.keySet.add(key);
                            cache.notifyListener(-1, key);
                        }
                        // A retry flag from download marks the manager throttled; this happens
                        // only on the retry path, never after a save or a missing file.
                        if (retry.value) {
                            syncManager.throttled = true;
                        }
                    }
                }
                // Always queued after a download attempt, with argument 4, whether logged in or
                // not.
                TaskRunner.execute("co.renbevio.android.apischeduler_thread", new SyncTask2(syncManager, 4));
                return;
            }
            default:
                // No files, network requests or table rows are touched for this action.
                syncManager.pendingIds.remove(key);
                return;
        }
    }
}

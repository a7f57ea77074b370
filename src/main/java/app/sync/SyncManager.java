/*
 * Keeps a single shared `SyncManager` that holds sync state and pushes local changes to a server
 * one job at a time. The constructor loads saved settings through `resetState` and starts a timer
 * that runs a `RefreshTask` every second. `runSync` returns at once while `activeJobs` is above
 * zero or while too little time has passed since `lastSyncTime`. Otherwise it checks the database
 * for each kind of change in a fixed order and starts exactly one request or callback for the
 * first kind found, raising `activeJobs` by one. `resetTimer` and `resetState` zero `lastSyncTime`
 * so the next `runSync` is not held back by the delay.
 */
package app.sync;

import android.text.TextUtils;

import app.identity.IdentityProvider;
import app.settings.RefreshTask;
import com.google.common.util.concurrent.Monitor;

import markdown.MarkdownParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;

import org.json.JSONArray;

public final class SyncManager {
  /**
   * Created on the first `getInstance` call and reused afterwards.
   */
  public static SyncManager instance;
  public double startTime;
  public double elapsed;
  public double averageDelay;
  public double totalDelay;
  public int maxDelay;
  public int retryIndex;
  public int failureCount;
  public long lastAttempt;
  /**
   * Time in whole seconds, compared against `nowSeconds()` in `runSync`. A value of 0 means the
   * delay check always passes.
   */
  public long lastSyncTime;
  /**
   * Each `runSync` call that gets past the delay check increments this once, and `runSync` does
   * nothing while it is above zero.
   */
  public int activeJobs;
  public double lastUpdate;
  public int pendingCount;
  public boolean emptyTrashSync;
  public boolean syncUsername;
  public boolean syncAvatar;
  public boolean syncSettings;
  public int tokenSeconds;
  public boolean ready;
  public boolean reloaded;
  public int errorCount;
  public boolean paused;
  public boolean busy;
  public boolean loggedOut;
  /**
   * Epoch seconds of the last recorded upload limit, loaded from the "upload_limited" setting (0
   * if missing or unparsable).
   */
  public double uploadLimitTime;
  public boolean pending;
  public double nextTime;
  public final HashSet pendingIds = new HashSet();
  public boolean initialized;
  public boolean dirty;
  public boolean warned;
  public boolean listed;
  public boolean exported;
  public double lastCheck;
  public double nextRun;
  public boolean hasChanges;
  public boolean checked;
  public boolean queued;
  public boolean wasOffline;
  public double attachmentCheckTime;
  public boolean stale;
  public boolean syncing;
  public int syncCount;
  // Set when an attachment download asks for a retry; the next attachment step then waits 30 s
  // after count, the time (s) the last one ran.
  public boolean throttled;
  public long count;

  public SyncManager() {
    this.resetState();

    // The period is 1000 ms with no initial delay, so the first run happens right away on the
    // timer's own thread.
    new Timer().schedule(new RefreshTask(1, this), (long) 0, (long) 1000);
  }

  public static SyncManager getInstance() {
    if (instance == null) {
      instance = new SyncManager();
    }
    return instance;
  }

  // Sends at most one pending change per call, checking the kinds of change in a fixed order.
  public final void runSync() {
    // This guard lets only one sync job be in flight at a time.
    if (this.activeJobs > 0) {
      return;
    }
    // Picks a random wait of 30–34 s, or 10–12 s once `failureCount` reaches 2, or 0 s when trash
    // emptying is pending. For example, with `lastSyncTime` 1000 and a wait of 32, a call at 1031
    // returns and a call at 1032 proceeds.
    int deletionDelay = new Random().nextInt(5) + 30;
    if (this.failureCount >= 2) {
      deletionDelay = new Random().nextInt(3) + 10;
    }
    if (this.emptyTrashSync) {
      deletionDelay = 0;
    }
    if (nowSeconds() - this.lastSyncTime < deletionDelay) {
      return;
    }
    SheetDatabase db = SheetDatabase.getInstance();
    Monitor monitor = db.lock;
    // Every query in this method runs between enter() and leave() on the database's Monitor.
    monitor.enter();
    // Groups with need_sync = 2 are mapped to server field names. All rows are mapped, but only
    // the first is sent per call.
    ArrayList<ArrayList<String>> result = db.query("SELECT guid, title, icon, parent_folder, rank, sort_type, usn, original_parent FROM groups where need_sync = 2", null);
    monitor.leave();
    ArrayList<HashMap<String, ?>> deletedDirectories = null;
    if (!result.isEmpty()) {
      deletedDirectories = new ArrayList<>();
      for (final ArrayList<String> row : result) {
        HashMap<String, String> item = new HashMap<>();
        item.put("local_id", row.get(0));
        item.put("name", row.get(1));
        item.put("icon", row.get(2));
        item.put("primary_directory_local_id", row.get(3));
        item.put("sort", row.get(4));
        item.put("sort_type", row.get(5));
        item.put("usn", row.get(6));
        item.put("history_primary_directory_id", row.get(7));
        deletedDirectories.add(item);
      }
    }
    if (deletedDirectories != null && !deletedDirectories.isEmpty()) {
      this.activeJobs++;
      HashMap<String, ?> directory = deletedDirectories.get(0);
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final androidx.navigation.ui.TwoValueCallback callback = new androidx.navigation.ui.TwoValueCallback(5, this, directory);
      // When not logged in, the callback receives (null, false) directly and no request is made.
      // `activeJobs` has already been raised at this point.
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.onListResult(null, false);
        return;
      }
      HashMap<String, Object> postData = new HashMap<>(directory);
      final HttpRequest request = new HttpRequest("directory", AccountManager.getInstance().getToken(), postData, null, new ResponseDispatcher(provider, callback, 0));
      request.sendDefault();
      return;
    }
    SheetDatabase db2 = SheetDatabase.getInstance();
    Monitor mon1 = db2.lock;
    mon1.enter();
    // Sheets left at need_sync = 3 are put back to 2 before `getSheetsToSync` builds its list, so
    // no sheet stays stuck in the in-flight state.
    db2.execute("UPDATE sheets set need_sync = 2 where need_sync = 3", null);
    mon1.leave();
    ArrayList<HashMap<String, ?>> articles = SheetDatabase.getInstance().getSheetsToSync();
    if (articles != null && !articles.isEmpty()) {
      this.activeJobs++;
      String sheetId = (String) articles.get(0).get("local_id");
      final SheetDatabase db3 = SheetDatabase.getInstance();
      Monitor mon2 = db3.lock;
      mon2.enter();
      String[] params = {sheetId};
      // The first sheet's need_sync value is re-read and changed from 2 to 3 under the same lock.
      // A null or non-numeric value counts as 0 and leaves the row unchanged.
      ArrayList<ArrayList<String>> queryRes = db3.query("SELECT need_sync from sheets where guid = ?", params);
      int needSyncVal = 0;
      if (!queryRes.isEmpty()) {
        String raw = queryRes.get(0).get(0);
        String cleaned = raw == null ? "" : raw;
        try { needSyncVal = Integer.parseInt(cleaned); } catch (Exception ignored) { needSyncVal = 0; }
      }
      if (needSyncVal == 2) {
        db3.query("UPDATE sheets set need_sync = 3 where guid = ?", new String[]{sheetId});
      }
      mon2.leave();
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final HashMap article = articles.get(0);
      final androidx.transition.ThreeValueCallback callback = new androidx.transition.ThreeValueCallback(this, sheetId, articles, 5);
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.onSheetUploadResult(false, false, false, null);
      } else {
        HashMap<String, Object> clientInfo = new HashMap<>(article);
        String contentText = (String) article.get("content");
        // The body is gzipped and Base64-encoded, then passed through `encryptZip`. It replaces
        // "content" in the payload, together with the MD5 of that encoded string as zip_md5.
        String zipContent = IdentityProvider.encryptZip(IdentityProvider.encodeGzipBase64(contentText));
        clientInfo.remove("content");
        clientInfo.put("zip_content", zipContent);
        String md5 = DisplayUtils.md5(zipContent);
        clientInfo.put("zip_md5", md5);
        final HttpRequest request = new HttpRequest("article", AccountManager.getInstance().getToken(), clientInfo, null, new ResponseDispatcher(provider, callback, 1));
        request.sendV2();
      }
      return;
    }
    SheetDatabase db4 = SheetDatabase.getInstance();
    Monitor mon3 = db4.lock;
    mon3.enter();
    // Sheets with need_sync = -3 are removed in a single request.
    ArrayList<ArrayList<String>> deletedArticles = db4.query("SELECT guid FROM sheets where need_sync = -3", null);
    mon3.leave();
    ArrayList<String> deletedArticleIds = null;
    if (!deletedArticles.isEmpty()) {
      deletedArticleIds = new ArrayList<>();
      for (final ArrayList<String> row : deletedArticles) {
        deletedArticleIds.add(row.get(0));
      }
    }
    if (deletedArticleIds != null && !deletedArticleIds.isEmpty()) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final SheetSyncCallback callback = new SheetSyncCallback(this, deletedArticleIds, 2);
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.onLoaded(null, false);
        return;
      }
      // Joins the ids with commas and puts a comma before every id except the first, so ids a, b
      // and c become "a,b,c".
      StringBuilder joined = new StringBuilder();
      for (String id : deletedArticleIds) {
        if (!TextUtils.isEmpty(joined.toString())) {
          joined.append(",");
        }
        joined.append(id);
      }
      HashMap<String, String> postData = new HashMap<>();
      postData.put("local_id", joined.toString());
      final HttpRequest request = new HttpRequest("article/delete", AccountManager.getInstance().getToken(), postData, null, new ResponseDispatcher(provider, callback, 15));
      request.sendDefault();
      return;
    }
    SheetDatabase db5 = SheetDatabase.getInstance();
    Monitor mon4 = db5.lock;
    mon4.enter();
    // The highest usn across all groups stays "0" when the query returns no rows.
    ArrayList<ArrayList<String>> usnRes = db5.query("SELECT max(usn) FROM groups", null);
    String maxUsn = "0";
    if (!usnRes.isEmpty()) {
      maxUsn = usnRes.get(0).get(0);
    }
    // Groups "1" and "2" are never uploaded. Every uploaded directory carries the group-wide
    // maximum usn rather than its own usn column.
    ArrayList<ArrayList<String>> dirsToUpload = db5.query("SELECT guid, title, icon, parent_folder, rank, sort_type, usn, original_parent FROM groups where need_sync = 1 and guid <> '2' and guid <> '1'", null);
    mon4.leave();
    ArrayList<HashMap<String, ?>> dirsPayload = null;
    if (!dirsToUpload.isEmpty()) {
      dirsPayload = new ArrayList<>();
      for (final ArrayList<String> row : dirsToUpload) {
        HashMap<String, String> directory = new HashMap<>();
        // Group "0" is sent with only its id, sort type and usn.
        if (row.get(0).equals("0")) {
          directory.put("local_id", row.get(0));
          directory.put("sort_type", row.get(5));
          directory.put("usn", maxUsn);
        } else {
          directory.put("local_id", row.get(0));
          directory.put("name", row.get(1));
          directory.put("icon", row.get(2));
          directory.put("primary_directory_local_id", row.get(3));
          directory.put("sort", row.get(4));
          directory.put("sort_type", row.get(5));
          directory.put("usn", maxUsn);
          directory.put("history_primary_directory_id", row.get(7));
        }
        dirsPayload.add(directory);
      }
    }
    if (dirsPayload != null && !dirsPayload.isEmpty()) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final SheetSyncCallback callback = new SheetSyncCallback(this, dirsPayload, 3);
      // This step goes straight to `uploadBatch` without the login check used by the other steps.
      provider.uploadBatch(dirsPayload, callback);
      return;
    }
    SheetDatabase db6 = SheetDatabase.getInstance();
    Monitor mon5 = db6.lock;
    mon5.enter();
    // Matches every negative need_sync, so deleted groups are sent in one comma-joined
    // "directory/delete" request.
    ArrayList<ArrayList<String>> deletedDirs = db6.query("SELECT guid FROM groups where need_sync < 0", null);
    mon5.leave();
    ArrayList<String> deletedGroupIds = null;
    if (!deletedDirs.isEmpty()) {
      deletedGroupIds = new ArrayList<>();
      for (final ArrayList<String> row : deletedDirs) {
        deletedGroupIds.add(row.get(0));
      }
    }
    if (deletedGroupIds != null && !deletedGroupIds.isEmpty()) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final SyncCallback callback = new SyncCallback(this, 1);
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.onLoaded(null, false);
        return;
      }
      StringBuilder joined = new StringBuilder();
      for (String id : deletedGroupIds) {
        if (!TextUtils.isEmpty(joined.toString())) {
          joined.append(",");
        }
        joined.append(id);
      }
      HashMap<String, String> postData = new HashMap<>();
      postData.put("local_id", joined.toString());
      final HttpRequest request = new HttpRequest("directory/delete", AccountManager.getInstance().getToken(), postData, new ResponseDispatcher(provider, callback, 9));
      request.sendDefault();
      return;
    }
    SheetDatabase db7 = SheetDatabase.getInstance();
    Monitor mon6 = db7.lock;
    mon6.enter();
    // Only sheets marked for sync whose content needs no upload are sent here. Their position and
    // flag fields go as one JSON array string under "data".
    ArrayList<ArrayList<String>> articlesToSync = db7.query("SELECT guid, version, folder, original_folder, rank, fav, pin FROM sheets where need_sync = 1 and need_sync_content <> 1", null);
    mon6.leave();
    ArrayList<HashMap<String, ?>> articlePayload = null;
    if (!articlesToSync.isEmpty()) {
      articlePayload = new ArrayList<>();
      for (final ArrayList<String> row : articlesToSync) {
        // Fav and pin are normalised through `toBoolean` to "1" or "0" before sending.
        boolean isFav = SheetDatabase.toBoolean(row.get(5));
        boolean isPin = SheetDatabase.toBoolean(row.get(6));
        HashMap<String, String> item = new HashMap<>();
        item.put("local_id", row.get(0));
        item.put("usn", row.get(1));
        item.put("directory_local_id", row.get(2));
        item.put("history_directory_local_id", row.get(3));
        item.put("sort", row.get(4));
        item.put("fav", isFav ? "1" : "0");
        item.put("pin", isPin ? "1" : "0");
        articlePayload.add(item);
      }
    }
    if (articlePayload != null && !articlePayload.isEmpty()) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final SheetSyncCallback callback = new SheetSyncCallback(this, articlePayload, 4);
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.finishUpload(false, null, null);
        return;
      }
      JSONArray json = new JSONArray(articlePayload);
      String jsonString = json.toString();
      HashMap<String, String> postData = new HashMap<>();
      postData.put("data", jsonString);
      final HttpRequest request = new HttpRequest("article/batch", AccountManager.getInstance().getToken(), postData, null, new ResponseDispatcher(provider, callback, 3));
      request.sendDefault();
      return;
    }
    SheetDatabase db8 = SheetDatabase.getInstance();
    Monitor mon7 = db8.lock;
    mon7.enter();
    // At most one sheet with a negative version is fetched per call.
    ArrayList<ArrayList<String>> versionChecked = db8.query("SELECT guid FROM sheets where version < 0 limit 1", null);
    mon7.leave();
    String checkedSheetId = null;
    if (!versionChecked.isEmpty()) {
      checkedSheetId = versionChecked.get(0).get(0);
    }
    if (checkedSheetId != null && !TextUtils.isEmpty(checkedSheetId)) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final androidx.navigation.ui.TwoValueCallback callback = new androidx.navigation.ui.TwoValueCallback(6, this, checkedSheetId);
      provider.fetchArticle(checkedSheetId, true, callback);
      return;
    }
    // Trash emptying is requested only after every earlier kind of change is cleared.
    if (this.emptyTrashSync) {
      this.activeJobs++;
      final IdentityProvider provider = IdentityProvider.getMainProvider();
      final SyncCallback callback = new SyncCallback(this, 2);
      if (!AccountManager.getInstance().isLoggedIn()) {
        callback.onLoaded(null, false);
        return;
      }
      final HttpRequest request = new HttpRequest("rubbish/delete", AccountManager.getInstance().getToken(), null, null, new androidx.fragment.app.ServerResponseCallback(provider, callback, 23));
      request.sendDefault();
      return;
    }
    // With nothing else pending, the locked-directory list is requested, so every call that passes
    // the delay check starts a job.
    this.activeJobs++;
    final IdentityProvider provider = IdentityProvider.getMainProvider();
    final SyncCallback callback = new SyncCallback(this, 3);
    if (!AccountManager.getInstance().isLoggedIn()) {
      callback.onLoaded(null, false);
      return;
    }
    final HttpRequest request = new HttpRequest("alldata/directory/locked", AccountManager.getInstance().getToken(), null, null, new androidx.fragment.app.ServerResponseCallback(provider, callback, 24));
    request.sendDefault();
  }

  /**
   * Whole seconds since the epoch; the millisecond remainder is dropped.
   */
  public static long nowSeconds() {
    return new Date().getTime() / 1000L;
  }

  /**
   * Counts the request, then hands the id to an `AttachmentTask` run through `TaskRunner` under a
   * null name.
   */
  public final void queueSync(final String noteId) {
    this.pendingCount++;

    TaskRunner.execute(null, new AttachmentTask(this, noteId, 1));
  }

  public final void resetState() {
    this.lastAttempt = 0L;
    this.busy = false;
    this.paused = false;
    this.errorCount = 0;
    this.lastSyncTime = 0L;
    this.averageDelay = 0.0;
    this.elapsed = 0.0;
    // Starts one day plus 10 s in the past, measured in seconds as a float.
    this.startTime = new Date().getTime() / 1000.0F - 86400.0F - 10.0F;
    this.activeJobs = 0;
    this.retryIndex = 0;
    this.failureCount = 0;
    this.maxDelay = 240;
    // The sync flags come from stored settings converted with `toBoolean`.
    this.emptyTrashSync = SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("sync_empty_trash"));
    boolean syncUser = SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("sync_username"));
    this.syncUsername = syncUser;
    this.syncAvatar = SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("sync_avatar"));
    boolean syncSet = SheetDatabase.toBoolean(SheetDatabase.getInstance().getInfo("sync_settings"));
    this.syncSettings = syncSet;
    int tok = 0;
    // A missing or non-numeric "token_seconds" value gives 0; the same fallback applies to the
    // float settings below.
    try { tok = Integer.parseInt(SheetDatabase.getInstance().getInfo("token_seconds")); } catch (Exception ignored) { tok = 0; }
    this.tokenSeconds = tok;
    this.initialized = false;
    this.loggedOut = false;
    float limit = 0;
    try { limit = Float.parseFloat(SheetDatabase.getInstance().getInfo("upload_limited")); } catch (Exception ignored) { limit = 0.0F; }
    this.uploadLimitTime = (double) limit;
    this.syncing = false;
    this.pendingCount = 0;
    this.lastUpdate = 0.0;
    this.warned = false;
    this.listed = false;
    this.exported = false;
    float commentCheck = 0;
    try { commentCheck = Float.parseFloat(SheetDatabase.getInstance().getInfo("check_attachment_deletion")); } catch (Exception ignored) { commentCheck = 0.0F; }
    this.attachmentCheckTime = (double) commentCheck;
    this.dirty = false;
    this.nextTime = 0.0;
    this.syncCount = 0;
  }

  /**
   * Collects image keys from Markdown text and, if any are found, passes them to an
   * `AttachmentUploadTask` run under "main". Empty text or no keys does nothing.
   */
  public final void applyTagSet(final String source) {
    if (TextUtils.isEmpty(source)) {
      return;
    }
    MarkdownParser parser = new MarkdownParser();
    HashSet<String> keys = parser.collectImageKeys(source);
    if (keys.isEmpty()) {
      return;
    }
    TaskRunner.execute("main", new AttachmentUploadTask(this, keys, 0));
  }

  /**
   * Zeroing the times lets the next `runSync` pass its delay check immediately, since now minus 0
   * exceeds any wait.
   */
  public final void resetTimer() {
    this.lastSyncTime = 0L;
    this.lastAttempt = 0L;
    this.busy = false;
  }

  public final void markSettingsSynced() {
    // Arguments are value then key, matching the order used for "upload_limited".
    SheetDatabase.getInstance().setInfo("1", "sync_settings");
    this.syncSettings = true;
  }
}

/*
 * Applies the results of sheet sync requests to the local sheet database and the in-memory sheet
 * manager, then updates the counters of the shared SyncManager. Each instance carries that
 * SyncManager, a list of pending items and a mode that chooses the onMapResult branch. Every
 * handler decrements activeJobs or retryIndex on both its success and failure paths. finishUpload,
 * onContentSynced and onMapResult also post a SettingsRunnable with an error flag to the "main"
 * runner. Direct SQL updates run inside the database's Monitor.
 */
package app.sync;

import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sheet.SheetSyncTask;
import app.settings.SettingsRunnable;
import app.util.BoolRef;
import com.google.common.util.concurrent.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class SheetSyncCallback implements MapCallback, ListCallback, ListResultCallback {

  /**
   * Picks the onMapResult branch: 0 reads pending index 1 and posts code 2, 1 reads index 2 and
   * posts code 1, and any other value reads index 0 and posts code 3.
   */
  public final int mode;
  public final SyncManager state;
  /**
   * The element type depends on the handler: finishUpload and onContentSynced cast entries to
   * HashMap and read local_id, onMapResult casts them to String ids, and onLoaded and onResult
   * pass the whole list on.
   */
  public final ArrayList pending;

  public SheetSyncCallback(SyncManager state, ArrayList pending, int mode) {
    this.mode = mode;
    this.state = state;
    this.pending = pending;
  }

  /**
   * When ok is false the only effect is the error flag; the job counter is still decremented and
   * the runnable still posted.
   */
  public void finishUpload (boolean ok, ArrayList contents, ArrayList versions) {
    boolean error = false;
    SyncManager syncState = this.state;
    if (ok) {
      if (versions != null && !versions.isEmpty()) {
        SheetManager manager = SheetManager.getInstance();
        // Background tasks are queued only while logged in, but lastSyncTime is zeroed either way.
        if (AccountManager.getInstance().isLoggedIn()) {
          TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetSyncTask(manager, versions));
        }
        syncState.lastSyncTime = 0L;
      }

      if (contents != null && !contents.isEmpty()) {
        SheetManager.getInstance();
        if (AccountManager.getInstance().isLoggedIn()) {
          TaskRunner.execute("co.renbevio.android.sheet_thread", new androidx.fragment.app.ClearSheetSyncTask(contents, 1));
        }
      }

      ArrayList sheets = this.pending;
      // Sheets are marked need_sync = 2 only when the upload returned neither contents nor
      // versions; for example, one version entry skips this loop entirely.
      if (!sheets.isEmpty() && (contents == null || contents.isEmpty()) && (versions == null || versions.isEmpty())) {
        Iterator iterator = sheets.iterator();

        while (iterator.hasNext()) {
          String[] idArg = new String[]{(String)((HashMap)iterator.next()).get("local_id")};
          SheetDatabase database = SheetDatabase.getInstance();
          Monitor lock = database.lock;
          // The monitor is held for just one UPDATE per sheet, not across the whole loop.
          lock.enter();
          database.execute("UPDATE sheets set need_sync = 2 where guid = ?", idArg);
          lock.leave();
        }
      }
    } else {
      error = true;
    }

    --syncState.activeJobs;
    TaskRunner.execute("main", new SettingsRunnable(error, 4));
  }

  @Override
  public void onLoaded(ArrayList sheets, boolean ok) {
    SyncManager state = this.state;
    if (ok)  SheetDatabase.getInstance().deleteSheets(this.pending);
    --state.activeJobs;
  }

  @Override
  public void onResult(ArrayList groups, boolean ok, boolean changed) {
    SyncManager state = this.state;
    
    if (groups != null) {
      SheetDatabase.getInstance().syncGroups(groups, this.pending);
    }

    if (changed) state.lastSyncTime = 0L;

    --state.activeJobs;
  }

  /**
   * Flags are tested in the order success, conflict, pending, and error is set only when all three
   * are false; only the first pending entry is used.
   */
  public void onContentSynced(boolean success, boolean conflict, boolean pending, HashMap resultMap) {
    SyncManager syncState = this.state;
    ArrayList sheets = this.pending;
    boolean error = false;

    if (success) {
      // The MD5 of the first pending entry's content goes to syncSheet as the content hash.
      String content = DisplayUtils.md5((String) ((HashMap) sheets.get(0)).get("content"));
      BoolRef changed = new BoolRef();
      
      // Save the pushed content and record its content USN on the loaded sheet
      if (SheetDatabase.getInstance().syncSheet(resultMap, content, changed)) {
        String localId = (String) resultMap.get("local_id");
        String timeStr = (String) resultMap.get("content_usn");
        int time = 0;
        // A missing or non-numeric content_usn leaves time at 0; a null value makes parseInt
        // throw, and the catch keeps 0.
        try { time = Integer.parseInt(timeStr); } catch (Exception e) {}

        Sheet sheet = (Sheet) SheetManager.getInstance().sheetsByGuid.get(localId);
        if (sheet != null) sheet.priority = time;
      }

      if (changed.value) SheetManager.getInstance().notifyChanged(false, null);
    } 
    else if (conflict) {
      String localId = (String) resultMap.get("local_id");
      // A conflict is not treated as an error, so the posted runnable gets false, and
      // syncState.pending is left true.
      SheetDatabase.getInstance().resolveConflict(localId, null);
      SheetManager.getInstance().notifyChanged(false, null);
      syncState.pending = true;
    } 
    else if (pending) {
      // Mark the sheet content with sync status 4 and notify on the main thread
      String[] idArg = new String[]{(String) ((HashMap) sheets.get(0)).get("local_id")};
      SheetDatabase database = SheetDatabase.getInstance();
      Monitor lock = database.lock;
      lock.enter();
      database.execute("UPDATE sheets set need_sync_content = 4 where guid = ?", idArg);
      lock.leave();
      TaskRunner.execute("main", new ItemTask((String) idArg[0], 2));
    } 
    else {
      error = true;
    }
    
    // Content syncs decrement retryIndex rather than activeJobs.
    --syncState.retryIndex;
    TaskRunner.execute("main", new SettingsRunnable(error, 6));
  }

  @Override
  public void onMapResult(boolean success, HashMap resultMap) {
    boolean error = false;
    switch (this.mode) {
      default: {
        if (success) {
          // A null resultMap on success counts as a deletion of the single id at pending index 0.
          if (resultMap != null) SheetManager.getInstance().syncSheets(resultMap);
          else {
            ArrayList ids = new ArrayList();
            ids.add((String) this.pending.get(0));
            SheetDatabase.getInstance().deleteSheets(ids);
          }
        } else error = true;
        
        SyncManager state = this.state;
        // paused mirrors the error flag, so a success clears it, while errorCount is reset to 0
        // only on error.
        state.paused = error;
        --state.retryIndex;
        if (error) state.errorCount = 0;
        TaskRunner.execute("main", new SettingsRunnable(error, 3));
        return;
      }
      
      case 1: {
        if (success) {
          if (resultMap != null) SheetManager.getInstance().syncSheets(resultMap);
          else {
            ArrayList ids = new ArrayList();
            ids.add((String) this.pending.get(2));
            SheetDatabase.getInstance().deleteSheets(ids);
          }
        } else error = true;
        
        SyncManager state = this.state;
        state.paused = error;
        --state.retryIndex;
        if (error) state.errorCount = 0;
        TaskRunner.execute("main", new SettingsRunnable(error, 1));
        return;
      }
      
      case 0: {
        if (success) {
          if (resultMap != null) SheetManager.getInstance().syncSheets(resultMap);
          else {
            ArrayList ids = new ArrayList();
            ids.add((String) this.pending.get(1));
            SheetDatabase.getInstance().deleteSheets(ids);
          }
        } else error = true;
        
        SyncManager state = this.state;
        state.paused = error;
        --state.retryIndex;
        if (error) state.errorCount = 0;
        TaskRunner.execute("main", new SettingsRunnable(error, 2));
      }
    }
  }
}

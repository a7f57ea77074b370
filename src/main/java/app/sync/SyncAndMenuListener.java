/*
 * Serves two roles through four untyped fields that each method casts to the types it needs.
 * onSyncResult handles the result of uploading one attachment. On success it stores the returned
 * space figures, clears that attachment's need_sync row and removes it from the attachment cache.
 * On failure it waits and decides whether to stop trying. onIndexSelected maps a chosen menu label
 * to a sheet action and closes the popup.
 */
package app.sync;

import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import com.google.common.util.concurrent.Monitor;

import java.io.Serializable;
import java.util.ArrayList;

import pro.renbevio.android.R;

import app.ui2.GroupMenuPopup;
import app.ui2.OnIndexSelectedListener;
import app.ui2.SheetFragment;

// Serves both as the attachment sync callback and as the sheet menu listener
public final class SyncAndMenuListener implements OnIndexSelectedListener {
    public final Object owner;
    public final Serializable payload;
    public final Object extra;
    public final Object completion;

    /**
     * Each method casts these fields to its own types, so each instance must be built with the
     * values matching the method that will be called on it.
     */
    public SyncAndMenuListener(Object owner, Serializable payload, Object extra, Object completion) {
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.completion = completion;
    }

    public void onSyncResult(boolean success, long spacePart, long usedSpacePart) {
        SyncManager syncManager = (SyncManager) this.owner;
        String key = (String) this.payload;
        boolean[] finished = (boolean[]) this.extra;
        boolean[] done = (boolean[]) this.completion;
        // On success the quota figures from the server replace both stored and in-memory values,
        // and FetchTask mode 0 is queued on the main runner.
        if (success) {
            AccountManager account = AccountManager.getInstance();
            SheetDatabase.getInstance().setInfo(String.valueOf(spacePart), "space");
            SheetDatabase.getInstance().setInfo(String.valueOf(usedSpacePart), "used_space");
            account.space = spacePart;
            account.usedSpace = usedSpacePart;
            TaskRunner.execute("main", new FetchTask(account, 0));
            SheetDatabase db = SheetDatabase.getInstance();
            Monitor monitor = db.lock;
            // The attachment row is updated while holding the database's Monitor, so it does not
            // interleave with other holders of that lock.
            monitor.enter();
            db.execute("UPDATE attachments set need_sync = 0 WHERE key = ?", new String[]{key});
            monitor.leave();
            AttachmentCache cache = AttachmentCache.getInstance();
            // The key is removed from the cache, and listeners are told with code 0.
            cache.cachedKeys.remove(key);
            cache.notifyListener(0, key);
            finished[0] = true;
        } else {
            // On failure, after a 500 ms pause the key counts as finished only when logged out or
            // within 1800 seconds of uploadLimitTime. For example, with the limit at 1000 s, a
            // failure at 2000 s is finished, while one at 3000 s leaves finished false.
            SystemClock.sleep(500L);
            if (syncManager.loggedOut || SyncManager.nowSeconds() - syncManager.uploadLimitTime < 1800.0) {
                finished[0] = true;
            }
        }

        // done is set on every path, while finished is set only on success or in those two failure
        // cases.
        done[0] = true;
    }

    @Override
    public void onIndexSelected(int index) {
        SheetFragment sheetFragment = (SheetFragment) this.owner;
        ArrayList localCollection = (ArrayList) this.payload;
        View localView = (View) this.extra;
        PopupWindow selectedIndex = (GroupMenuPopup) this.completion;
        // Actions work on a fresh copy of the sheet list.
        ArrayList list = new ArrayList<>(SheetFragment.getSheets());
        String str = (String) localCollection.get(index);
        // The chosen label is matched against localized strings, so the entries in the menu must
        // use these exact resources.
        if (sheetFragment.getString(R.string.move_sheet).equals(str)) {
            sheetFragment.showGroupSelector(list);
        } else if (sheetFragment.getString(R.string.export).equals(str)) {
            sheetFragment.showExportMenu(localView);
        } else if (sheetFragment.getString(R.string.del_sheet).equals(str)) {
            sheetFragment.removeSheets(list);
        } else if (sheetFragment.getString(R.string.menu_unfav).equals(str)) {
            sheetFragment.addToFavorites(list);
        } else if (sheetFragment.getString(R.string.menu_fav).equals(str)) {
            sheetFragment.favoriteSheets(list);
        } else if (sheetFragment.getString(R.string.menu_unpin).equals(str)) {
            sheetFragment.unpinSheets(list);
        } else if (sheetFragment.getString(R.string.menu_pin).equals(str)) {
            sheetFragment.pinSheets(list);
        }

        // The popup is dismissed whether or not the label matched an action.
        selectedIndex.dismiss();
    }
}

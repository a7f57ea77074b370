/*
 * Picks a follow-up step to run when an action finishes, chosen by the kind passed in at
 * construction. Kinds 0 and 4 cast the owner to SheetsFragment and reload its adapter, while kinds
 * 1 to 3 leave selection mode and zero SyncManager's lastSyncTime. Any other kind casts the owner
 * to MainScreenRefreshCallback, forwards onDone to it, and then calls GroupManager.notifyChanged
 * with null.
 */
package app.ui;

import android.view.View;

import app.sheet.ActionCallback;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.SyncManager;
import app.ui2.MainScreenRefreshCallback;

public final class DeferredAction2 implements ActionCallback {
    public final int kind;
    /**
     * Cast to SheetsFragment for kinds 0 to 4 and to MainScreenRefreshCallback for any other kind,
     * so an owner of the wrong type makes onDone throw ClassCastException.
     */
    public final Object owner;

    public DeferredAction2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDone() {
        switch (kind) {
            case 0: {
                SheetsFragment fragment = (SheetsFragment) owner;
                fragment.adapter.reload();
                // The empty placeholder shows only when the sheet list is empty and searchSheet is
                // set; an empty list with searchSheet false keeps it hidden.
                if (SheetManager.getInstance().sheets.size() <= 0 && fragment.searchSheet) {
                    fragment.noDataView.setVisibility(View.VISIBLE);
                } else {
                    fragment.noDataView.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                SheetsFragment fragment = (SheetsFragment) owner;
                // Kinds 1, 2 and 3 run the same three steps.
                fragment.exitSelection();
                fragment.updateSelectionTitle();
                SyncManager.getInstance().lastSyncTime = 0L;
                break;
            }
            case 2: {
                SheetsFragment fragment = (SheetsFragment) owner;
                fragment.exitSelection();
                fragment.updateSelectionTitle();
                SyncManager.getInstance().lastSyncTime = 0L;
                break;
            }
            case 3: {
                SheetsFragment fragment = (SheetsFragment) owner;
                fragment.exitSelection();
                fragment.updateSelectionTitle();
                SyncManager.getInstance().lastSyncTime = 0L;
                break;
            }
            case 4: {
                SheetsFragment fragment = (SheetsFragment) owner;
                fragment.adapter.reload();
                break;
            }
            default: {
                MainScreenRefreshCallback callback = (MainScreenRefreshCallback) owner;
                callback.onDone();
                GroupManager.getInstance().notifyChanged(null);
                break;
            }
        }
    }
}

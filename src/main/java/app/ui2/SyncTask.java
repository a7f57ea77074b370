/*
 * Callback for a finished sheet action that updates the owning SheetFragment for a list of group
 * identifiers; kind picks the reaction. Kind 0 and every kind other than 1 retint the menu,
 * refresh the list and scroll to the selection when the current group's guid is in the list. Kind
 * 1 also zeroes the last sync time and, on a match, clears that group's current sheet and calls
 * selectSheet.
 */
package app.ui2;

import android.text.TextUtils;

import app.sheet.ActionCallback;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.SyncManager;

import java.util.ArrayList;

public final class SyncTask implements ActionCallback {
    public final ArrayList identifiers;
    public final SheetFragment owner;
    public final int kind;

    public SyncTask(SheetFragment owner, ArrayList list, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.identifiers = list;
    }

    @Override
    public final void onDone() {
        Group gp;
        switch (kind) {
            case 0: {
                owner.updateMenuTint();
                owner.sheetAdapter.refreshVisibility();
                gp = GroupManager.getInstance().findById(owner.currentSheetId);
                if (gp == null || TextUtils.isEmpty(gp.getGuid())) {
                    return;
                }
                
                String guid = gp.getGuid();
                // contains compares with equals: for identifiers [a, b] and current guid b the
                // list scrolls to the selection, while guid c leaves it in place.
                if (this.identifiers.contains(guid)) {
                    owner.scrollToSelected();
                }
                return;
            }
            case 1: {
                SheetFragment fragment = owner;
                boolean toGroupView;

                Group group = GroupManager.getInstance().findById(fragment.currentSheetId);
                if (group != null) {
                    String guid = group.getGuid();
                    toGroupView = identifiers.contains(guid);
                } else {
                    toGroupView = false;
                }
                fragment.updateMenuTint();
                SheetListAdapter adapter = fragment.sheetAdapter;
                if (adapter != null) {
                    adapter.refreshVisibility();
                }
                // Zeroed whether or not the current group matched.
                SyncManager.getInstance().lastSyncTime = 0L;
                if (!toGroupView) {
                    return;
                }
                // group is non-null here, since toGroupView is only true in the branch where
                // findById returned a group.
                group.setCurSheet(null);
                fragment.selectSheet(1, null, false);
                return;
            }
            default: {
                owner.updateMenuTint();
                owner.sheetAdapter.refreshVisibility();
                gp = GroupManager.getInstance().findById(owner.currentSheetId);
                if (gp == null || TextUtils.isEmpty(gp.getGuid())) {
                    return;
                }
                
                String guid = gp.getGuid();
                if (this.identifiers.contains(guid)) {
                    owner.scrollToSelected();
                }
                return;
            }
        }
    }
}

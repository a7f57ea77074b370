/*
 * Handles clicks in dialogs opened from GroupFragment for the group named by guid; kind says which
 * dialog the listener belongs to and i is the clicked item. Kind 0 acts on a pinned, hidden group:
 * item 0 moves it to a parent folder, and item 1 opens a second confirmation dialog whose positive
 * button carries the erase action. Kind 1 opens the sort dialog, and kind 2 opens the lock-folder
 * dialog on the main activity. Any other kind treats i as the chosen sort order. Every path
 * dismisses the clicked dialog before returning.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.settings.DismissClickListener;
import app.settings.SettingsHandler;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.theme.ThemeManager;
import app.ui.DialogClickListener2;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Objects;

import pro.renbevio.android.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final GroupFragment owner;
    /**
     * Captured when the dialog is built, so a group removed since then makes findById return null
     * and the click only dismisses.
     */
    public final String guid;

    public DialogClickListener(GroupFragment owner, String guid, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.guid = guid;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        String guid = this.guid;
        GroupFragment owner = this.owner;
        boolean f;
        switch (kind) {
        case 0: {
            // Item 0 relocates the group only when it is both pinned and hidden; otherwise it
            // skips to the change notification below.
            if (i == 0) {
                GroupManager groupManager = GroupManager.getInstance();
                Group group = groupManager.findById(guid);
                if (group == null) {
                    dialogInterface.dismiss();
                    return;
                }
                f = group.pinned;
                if (f) {
                    String groupGuid = group.getGuid();
                    f = GroupManager.getInstance().isHidden(groupGuid);
                    if (f) {
                        // move back to the original parent unless it is the current one or hidden
                        String originalParent = group.originalParent;
                        String databaseKey = SheetDatabase.databaseKey;
                        // Fallback target. Example: with original "A", current "B" and "A" not
                        // hidden, the target becomes "A". If "A" is hidden, or the group already
                        // sits in "A", the target stays this empty string.
                        String targetParent = "";
                        // A null original parent is replaced by the same empty string, so the
                        // equals call below cannot throw.
                        if (originalParent == null) {
                            originalParent = targetParent;
                        }
                        String currentParent = group.getParentFolder();
                        f = !originalParent.equals(currentParent);
                        if (f) {
                            f = GroupManager.getInstance().isHidden(originalParent);
                            if (!f) {
                                targetParent = originalParent;
                            }
                        }
                        // moveToFolder receives the group's stored originalRank together with the
                        // chosen parent.
                        int r = group.originalRank;
                        group.moveToFolder(r, targetParent, false);
                    }
                }

                GroupManager manager = GroupManager.getInstance();
                // Runs whether or not the group was moved, so any item-0 click on an existing
                // group sends a notification.
                SettingsHandler handler = new SettingsHandler(20);
                manager.notifyChanged(handler);
            } else if (i == 1) {
                GroupManager groupManager = GroupManager.getInstance();
                Group group = groupManager.findById(guid);
                if (group == null) {
                    dialogInterface.dismiss();
                    return;
                }
                f = group.pinned;
                if (f) {
                    String groupGuid = group.getGuid();
                    f = GroupManager.getInstance().isHidden(groupGuid);
                    if (f) {
                        // Nothing is erased here: the action is handed to the confirmation
                        // dialog's positive button and runs only from there.
                        SeededArrayList eraseAction = new SeededArrayList(owner, group);
                        AlertDialog.Builder builder = new AlertDialog.Builder(owner.requireActivity());
                        int textRes = R.string.erase_warning1;
                        builder = builder.setTitle(textRes);
                        textRes = R.string.erase_warning2;
                        builder = builder.setMessage(textRes);
                        textRes = R.string.erase_confirm;
                        DialogClickListener2 confirmListener = new DialogClickListener2(7, eraseAction);
                        builder = builder.setPositiveButton(textRes, confirmListener);
                        textRes = R.string.cancel;
                        DismissClickListener dismissClickListener = new DismissClickListener(21);
                        builder = builder.setNegativeButton(textRes, dismissClickListener);
                        AlertDialog dialog = builder.create();
                        // The show listener is attached before show() so that it fires when the
                        // dialog appears.
                        DialogButtonColorListener colorListener = new DialogButtonColorListener(dialog, 1);
                        dialog.setOnShowListener(colorListener);
                        Window window = dialog.getWindow();
                        // getWindow can return null; requireNonNull turns that into an immediate
                        // NullPointerException instead of a failure inside setBackgroundDrawable.
                        Objects.requireNonNull(window);
                        int backgroundColor = ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor();
                        ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
                        window.setBackgroundDrawable(colorDrawable);
                        dialog.show();
                    }

                }
            }

            // The clicked dialog is dismissed even when the confirmation dialog was just shown,
            // because the confirmation is a separate dialog.
            dialogInterface.dismiss();
            return;
        }
        case 1:
            owner.showSortDialog(guid);
            dialogInterface.dismiss();
            return;
        case 2:
            if (i == 0) {
                GroupManager groupManager = GroupManager.getInstance();
                // Both checks must pass. The isAdded check matters because requireActivity throws
                // when the fragment is detached.
                f = groupManager.isSyncableUnlocked(guid);
                if (f) {
                    f = owner.isAdded();
                    if (f) {
                        wm_Tablet_MainActivity mainActivity = (wm_Tablet_MainActivity) owner.requireActivity();
                        mainActivity.showLockFolderDialog(guid);
                    }
                }

            }
            dialogInterface.dismiss();
            return;
        default: {
            GroupManager groupManager = GroupManager.getInstance();
            Group group = groupManager.findById(guid);
            if (group != null) {
                // The clicked item's index is stored directly as the sort order, so the sort
                // dialog's item order must match the values setSortOrder expects.
                group.setSortOrder(i);
                SyncManager syncManager = SyncManager.getInstance();
                // The last sync time is cleared to zero before SheetManager is notified of the
                // change.
                syncManager.lastSyncTime = 0L;
                SheetManager sheetManager = SheetManager.getInstance();
                sheetManager.notifyChanged(false, null);
            }
            dialogInterface.dismiss();
        }
        }
    }
}

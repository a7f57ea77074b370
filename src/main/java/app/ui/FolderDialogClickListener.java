/*
 * Serves as the click handler for several folder dialogs, with the mode fixed at construction
 * deciding how the three untyped payload fields are cast. Modes 0, 1 and the default read a
 * password from an EditText and strip surrounding whitespace code points. They then pass it, with
 * the folder guid, to the phone main, sheets or tablet main activity. Mode 2 matches the tapped
 * item of a folder action menu by its localized label to new, edit, sort, delete, lock,
 * remove-lock or unlock handling. Delete picks a group to select afterwards and opens a
 * confirmation whose positive button is a new mode 3 instance. That instance moves the deleted
 * group into folder "1", selects the chosen group, expands its ancestors and notifies
 * GroupManager.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.settings.DismissClickListener;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui2.DialogButtonColorListener;
import app.ui2.GroupFragment;
import app.ui2.ListUpdateRunnable;
import app.ui2.MainActionCallback;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import pro.renbevio.android.R;

public final class FolderDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; values other than 0 to 3 take the default password branch for
     * the tablet main activity.
     */
    public final int mode;
    /**
     * An activity for the password modes and a GroupFragment for modes 2 and 3.
     */
    public final Object target;
    /**
     * Holds the password EditText, the menu's item labels in mode 2, or the group being deleted in
     * mode 3.
     */
    public final Object extra;
    /**
     * Holds the folder guid, or in mode 3 the group to select after the deletion.
     */
    public final Object value;

    public FolderDialogClickListener(Object target, Object extra, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                wm_MainActivity activity = (wm_MainActivity) target;
                String input = ((EditText) extra).getText().toString();
                String folderGuid = (String) value;
                // Trim leading and trailing whitespace code points
                int length = input.length();
                int start = 0;
                // Scans by code point, so a surrogate pair counts as one unit;
                // Character.isWhitespace removes tabs and newlines but keeps a no-break space. For
                // "  pw1 " the loops give start 2 and end 5, passing "pw1".
                while (start < length) {
                    int ch = input.codePointAt(start);
                    if (!Character.isWhitespace(ch)) break;
                    start += Character.charCount(ch);
                }
                int end = length;
                // end never moves below start, so input made only of whitespace yields an empty
                // string rather than an invalid range.
                while (end > start) {
                    int ch = Character.codePointBefore(input, end);
                    if (!Character.isWhitespace(ch)) break;
                    end -= Character.charCount(ch);
                }
                activity.checkGroupPassword(folderGuid, input.substring(start, end));
                break;
            }
            case 1: {
                wm_SheetsActivity activity = (wm_SheetsActivity) target;
                String input = ((EditText) extra).getText().toString();
                String folderGuid = (String) value;
                // Same trim as mode 0, but the result goes to unlockWithPassword on the sheets
                // activity.
                int length = input.length();
                int start = 0;
                while (start < length) {
                    int ch = input.codePointAt(start);
                    if (!Character.isWhitespace(ch)) break;
                    start += Character.charCount(ch);
                }
                int end = length;
                while (end > start) {
                    int ch = Character.codePointBefore(input, end);
                    if (!Character.isWhitespace(ch)) break;
                    end -= Character.charCount(ch);
                }
                activity.unlockWithPassword(folderGuid, input.substring(start, end));
                break;
            }
            case 2: { // folder action menu (new/edit/sort/delete/lock)
                GroupFragment fragment = (GroupFragment) target;
                String[] items = (String[]) extra;
                String folderGuid = (String) value;
                // which indexes the label array passed in as extra, and each label is compared
                // with a localized string; a label matching none of them does nothing beyond the
                // dismiss below.
                String selected = items[which];
                if (fragment.getString(R.string.new_group).equals(selected)) {
                    fragment.showGroupDialog(folderGuid, false);
                } else if (fragment.getString(R.string.edit_group).equals(selected)) {
                    fragment.showGroupDialog(folderGuid, true);
                } else if (fragment.getString(R.string.sort_group).equals(selected)) {
                    fragment.showSortDialog(folderGuid);
                } else if (fragment.getString(R.string.del_group).equals(selected)) {
                    // Folder delete flow
                    if (!TextUtils.isEmpty(folderGuid)) {
                        // Pick the group to select after deletion: a sibling, the parent, or the default group
                        Group parent = null;
                        // This local Group named target shadows the field target, so from here on
                        // target means the group being deleted, which is also what the confirm
                        // listener receives as extra.
                        Group target = GroupManager.getInstance().findById(folderGuid);
                        // The sibling rule applies only to a pinned group with a parent folder;
                        // any other group is looked up in the top-level items list instead.
                        if (target != null && target.pinned && !TextUtils.isEmpty(target.getParentFolder())) {
                            String parentGuid = target.getParentFolder();
                            Group folderParent = GroupManager.getInstance().findById(parentGuid);
                            if (folderParent != null) {
                                // A parent with at most one child is selected itself, because
                                // removing that child leaves no sibling.
                                if (folderParent.children.size() <= 1) {
                                    parent = folderParent;
                                } else {
                                    int idx = folderParent.children.indexOf(target);
                                    if (idx != -1) {
                                        // Prefers the next sibling and falls back to the previous
                                        // one; with children [A, B, C], deleting B selects C and
                                        // deleting C selects B.
                                        if (idx < folderParent.children.size() - 1) {
                                            parent = (Group) folderParent.children.get(idx + 1);
                                        } else if (idx > 0) {
                                            parent = (Group) folderParent.children.get(idx - 1);
                                        } else parent = folderParent;
                                    } else parent = folderParent;
                                }
                            }
                        } else {
                            ArrayList<Group> topItems = GroupManager.getInstance().items;
                            int idx = topItems.indexOf(target);
                            // A group missing from the top-level list falls back to the group with
                            // id "0", and so does a group that is the only top-level item.
                            if (idx == -1) parent = GroupManager.getInstance().findById("0");
                            else if (idx < topItems.size() - 1) parent = (Group) topItems.get(idx + 1);
                            else if (idx > 0) parent = (Group) topItems.get(idx - 1);
                            else parent = GroupManager.getInstance().findById("0");
                        }
                        // A null choice, including the case of a pinned group whose parent folder
                        // was not found, is replaced by group "0". So is a choice with id "2",
                        // "all", "search" or "-", or a hidden one.
                        if (parent == null || parent.getGuid().equals("2") || parent.getGuid().equals("all")
                                || parent.getGuid().equals("search") || parent.getGuid().equals("-")
                                || GroupManager.getInstance().isHidden(parent.getGuid())) {
                            parent = GroupManager.getInstance().findById("0");
                        }
                        AlertDialog.Builder confirm = new AlertDialog.Builder(fragment.requireActivity());
                        confirm.setTitle(R.string.delete_warning1);
                        confirm.setMessage(R.string.delete_warning2);
                        // The confirm button gets a new mode 3 listener with the group being
                        // deleted as extra and the chosen group as value; nothing changes until
                        // that button is tapped.
                        confirm.setPositiveButton(R.string.delete_confirm, new FolderDialogClickListener(fragment, target, parent, 3));
                        confirm.setNegativeButton(R.string.cancel, new DismissClickListener(19));
                        AlertDialog alert = confirm.create();
                        alert.setOnShowListener(new DialogButtonColorListener(alert, 0));
                        Window window = alert.getWindow();
                        // requireNonNull throws here if the dialog has no window, before the
                        // background colour is applied.
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                        alert.show();
                    }
                } else if (fragment.getString(R.string.menu_lock_folder).equals(selected)) {
                    Group folder;
                    // Lock handling runs only for a folder that isSyncableUnlocked rejects, and
                    // only while the fragment is attached; requireActivity is then cast to the
                    // tablet main activity.
                    if (!GroupManager.getInstance().isSyncableUnlocked(folderGuid) && fragment.isAdded()) {
                        wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) fragment.requireActivity();
                        // Without a subscription only the subscription dialog is shown; a
                        // subscribed user whose folder is not blocked gets no action at all.
                        if (!AccountManager.getInstance().isSubscribed()) {
                            tabletActivity.showSubscriptionDialog(tabletActivity.getString(R.string.close_intro_alert));
                        } else if (GroupManager.getInstance().isBlocked(folderGuid)) {
                            // With no lock password hash stored, the folder guid is kept in
                            // pendingLockSheetId and the lock password settings screen opens with
                            // request code 0 instead of locking now.
                            if (TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5())) {
                                tabletActivity.pendingLockSheetId = folderGuid;
                                tabletActivity.startActivityWithClass(tabletActivity, wm_Tablet_SettingsLockPasswordActivity.class, 0);
                            } else {
                                folder = GroupManager.getInstance().findById(folderGuid);
                                if (folder != null) {
                                    ArrayList<Group> list = new ArrayList<>();
                                    list.add(folder);
                                    tabletActivity.lockSheets(list);
                                }
                            }
                        }
                    }
                } else if (fragment.getString(R.string.menu_removelock_folder).equals(selected)) {
                    if (GroupManager.getInstance().isPendingLocked(folderGuid) && fragment.isAdded()) {
                        wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) fragment.requireActivity();
                        Group folder = GroupManager.getInstance().findById(folderGuid);
                        if (folder != null) {
                            ArrayList<Group> selectedFolders = new ArrayList<>();
                            selectedFolders.add(folder);
                            ArrayList<String> lockedIds = new ArrayList<>();
                            for (Group item : selectedFolders) {
                                // The list holds the one folder already checked with
                                // isPendingLocked above, and each id is checked again before it
                                // gets an update row.
                                if (GroupManager.getInstance().isPendingLocked(item.getGuid())) {
                                    lockedIds.add(item.getGuid());
                                }
                            }
                            if (!lockedIds.isEmpty()) {
                                ArrayList<HashMap<String, String>> updates = new ArrayList<>();
                                // Every row gets the same usn, the current maximum from
                                // SheetDatabase written as a string, along with is_locked "0".
                                int maxUsn = SheetDatabase.getInstance().getMaxUsn();
                                for (String id : lockedIds) {
                                    HashMap<String, String> row = new HashMap<>();
                                    row.put("local_id", id);
                                    row.put("usn", String.valueOf(maxUsn));
                                    row.put("is_locked", "0");
                                    updates.add(row);
                                }
                                // The rows go to a ListUpdateRunnable in mode 1 with the tablet
                                // activity, submitted through TaskRunner.execute.
                                TaskRunner.execute(null, new ListUpdateRunnable(tabletActivity, updates, 1));
                            }
                        }
                    }
                } else if (fragment.getString(R.string.menu_unlock_folder).equals(selected)) {
                    // Unlock uses the opposite test to the lock branch: a folder that
                    // isSyncableUnlocked accepts opens the tablet lock folder dialog.
                    if (GroupManager.getInstance().isSyncableUnlocked(folderGuid) && fragment.isAdded()) {
                        wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) fragment.requireActivity();
                        tabletActivity.showLockFolderDialog(folderGuid);
                    }
                }
                // The menu is dismissed after any choice, including delete with an empty folder
                // guid, which opens no confirmation.
                dialog.dismiss();
                break;
            }
            case 3: { // confirm folder delete
                GroupFragment fragment = (GroupFragment) target;
                Group parentGroup = (Group) extra;
                Group targetParent = (Group) value;
                // Collapsing first and then expanding only the new selection's ancestors leaves
                // just that path open.
                GroupManager.getInstance().collapseAll();
                // The rank is read before the move and passed to moveToFolder with folder id "1";
                // a null group skips the move, but selection and notification still run.
                int rank = GroupManager.getInstance().getRankBefore("1");
                if (parentGroup != null) {
                    parentGroup.moveToFolder(rank, "1", true);
                }
                if (targetParent != null) {
                    targetParent.setSelected(true);
                    // Expands every ancestor of the new selection, but not the selection itself.
                    // The walk stops at a group with an empty parent, at a parent that cannot be
                    // found, or at a group already visited.
                    HashSet visitedAncestors = new HashSet();
                    while (targetParent != null && visitedAncestors.add(targetParent) && !TextUtils.isEmpty(targetParent.getParentFolder())) {
                        targetParent = GroupManager.getInstance().findById(targetParent.getParentFolder());
                        if (targetParent != null) {
                            targetParent.setExpanded(true);
                        }
                    }
                }
                // GroupManager is notified with a mode 3 MainActionCallback for the fragment,
                // after the move and the selection changes.
                GroupManager.getInstance().notifyChanged(new MainActionCallback(fragment, 3));
                break;
            }
            default: {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) target;
                String input = ((EditText) extra).getText().toString();
                String folderGuid = (String) value;
                int length = input.length();
                int start = 0;
                while (start < length) {
                    int ch = input.codePointAt(start);
                    if (!Character.isWhitespace(ch)) break;
                    start += Character.charCount(ch);
                }
                int end = length;
                while (end > start) {
                    int ch = Character.codePointBefore(input, end);
                    if (!Character.isWhitespace(ch)) break;
                    end -= Character.charCount(ch);
                }
                // Any mode other than 0 to 3 trims the same way and sends the result to
                // verifyFolderPassword on the tablet main activity.
                activity.verifyFolderPassword(folderGuid, input.substring(start, end));
                break;
            }
        }
    }
}

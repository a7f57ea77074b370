/*
 * Handles taps on a group's menu items in the main activity. The action code fixed at construction
 * picks the behaviour, and localId names the group. Most branches hand off to the activity
 * (unlock, group dialogs, sort order, locking), while others work directly against GroupManager,
 * AccountManager and SheetDatabase. The erase and delete confirmations are stored on the
 * activity's secondaryDialog and quaternaryDialog fields rather than kept locally. Every branch
 * returns true, reporting the click as consumed.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sheet.Group;
import app.sheet.GroupManager;
import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import pro.renbevio.android.R;

public final class HistoryMenuListener implements MenuItem.OnMenuItemClickListener {
    public final int action;
    public final wm_MainActivity activity;
    public final String localId;

    public HistoryMenuListener(int i, wm_MainActivity mainActivity, String str) {
        this.action = i;
        this.activity = mainActivity;
        this.localId = str;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int action = this.action;
        String groupId = this.localId;
        wm_MainActivity mainActivity = this.activity;
        // Codes 0 to 11 map to the cases below; any other value falls into the default and sorts
        // with mode 3.
        switch (action) {
            case 0: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Case 0 moves a pinned, hidden group back to the folder and rank it came from. A
                // missing group only ends selection mode, while any group that is found, moved or
                // not, also triggers a change notification.
                Group group = GroupManager.getInstance().findById(groupId);
                if (group == null) {
                    mainActivity.setSelectionMode(false);
                } else {
                    if (group.pinned && GroupManager.getInstance().isHidden(group.getGuid())) {
                        String parent = group.originalParent;
                        String databaseKey = SheetDatabase.databaseKey;
                        // A null original parent is treated as the top level, the empty string.
                        if (parent == null) {
                            parent = "";
                        }
                        // Fall back to the top level when the original parent is the current one or hidden
                        if (parent.equals(group.getParentFolder()) || GroupManager.getInstance().isHidden(parent)) {
                            parent = "";
                        }
                        // Example: a group whose originalParent is hidden is placed at
                        // originalRank under the top level instead.
                        group.moveToFolder(group.originalRank, parent, false);
                    }
                    mainActivity.setSelectionMode(false);
                    GroupManager.getInstance().notifyChanged(new androidx.constraintlayout.core.state.ModeOnlyCallback(17));
                }
                return true;
            }
            case 1: {
                int defaultValue = wm_MainActivity.defaultValue;
                Group group = GroupManager.getInstance().findById(groupId);
                // Erasing is offered only for a group that exists, is pinned and is hidden;
                // anything else just leaves selection mode.
                if (group == null || !group.pinned || !GroupManager.getInstance().isHidden(group.getGuid())) {
                    mainActivity.setSelectionMode(false);
                } else {
                    // The dialog's positive button receives this list, which holds only the
                    // group's guid.
                    ItemList itemList = new ItemList();
                    itemList.add(group.getGuid());
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.alert_dialog_theme);
                    TextView textView = new TextView(mainActivity);
                    textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
                    // The title is padded 20 dp left and right and 10 dp top and bottom; below,
                    // style 1 makes it bold and size unit 2 sets it to 18 sp.
                    int verticalPadding = DisplayUtils.dpToPx(10.0f, true);
                    int horizontalPadding = DisplayUtils.dpToPx(20.0f, true);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    textView.setText(mainActivity.getString(R.string.erase_warning1));
                    textView.setTypeface(textView.getTypeface(), 1);
                    textView.setTextSize(2, 18.0f);
                    builder.setCustomTitle(textView);
                    builder.setMessage(mainActivity.getString(R.string.erase_warning2));
                    builder.setPositiveButton(mainActivity.getString(R.string.erase_confirm), new DialogChoiceListener(0, mainActivity, itemList));
                    builder.setNegativeButton(mainActivity.getString(R.string.cancel), new MainDialogClickListener(mainActivity, 5));
                    // The dialog is stored on the activity field rather than a local, so code
                    // holding the activity can reach it after it is shown.
                    mainActivity.secondaryDialog = builder.create();
                    mainActivity.secondaryDialog.setOnShowListener(new DialogShowListener2(3, mainActivity));
                    Window window = mainActivity.secondaryDialog.getWindow();
                    // A dialog without a window fails here with a NullPointerException before
                    // anything is shown.
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    mainActivity.secondaryDialog.show();
                }
                return true;
            }
            case 2: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Cases 2 and 7 both open the unlock dialog for the group.
                mainActivity.showUnlockDialog(groupId);
                return true;
            }
            case 3: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Cases 3 and 4 open the same group dialog and differ only in the boolean passed.
                mainActivity.showGroupDialog(groupId, false);
                return true;
            }
            case 4: {
                int defaultValue = wm_MainActivity.defaultValue;
                mainActivity.showGroupDialog(groupId, true);
                return true;
            }
            case 5: {
                int defaultValue = wm_MainActivity.defaultValue;
                Group group = GroupManager.getInstance().findById(groupId);
                // Unlike erase, delete needs only a pinned group, not a hidden one, and its
                // confirm button gets the Group object itself rather than a list of ids.
                if (group == null || !group.pinned) {
                    mainActivity.setSelectionMode(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.alert_dialog_theme);
                    TextView textView = new TextView(mainActivity);
                    textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
                    int verticalPadding = DisplayUtils.dpToPx(10.0f, true);
                    int horizontalPadding = DisplayUtils.dpToPx(20.0f, true);
                    textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    textView.setText(mainActivity.getString(R.string.delete_warning1));
                    textView.setTypeface(textView.getTypeface(), 1);
                    textView.setTextSize(2, 18.0f);
                    builder.setCustomTitle(textView);
                    builder.setMessage(mainActivity.getString(R.string.delete_warning2));
                    builder.setPositiveButton(mainActivity.getString(R.string.delete_confirm), new DialogChoiceListener(1, mainActivity, group));
                    builder.setNegativeButton(mainActivity.getString(R.string.cancel), new MainDialogClickListener(mainActivity, 6));
                    mainActivity.quaternaryDialog = builder.create();
                    mainActivity.quaternaryDialog.setOnShowListener(new DialogShowListener2(4, mainActivity));
                    Window window = mainActivity.quaternaryDialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    mainActivity.quaternaryDialog.show();
                }
                return true;
            }
            case 6: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Locking needs a subscription: without one, the user only sees an alert with a
                // route to subscriptions. With one, nothing happens unless GroupManager reports
                // the group as blocked.
                if (!AccountManager.getInstance().isSubscribed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.alert_dialog_theme);
                    builder.setMessage(mainActivity.getString(R.string.close_intro_alert));
                    builder.setPositiveButton(mainActivity.getString(R.string.show_subscrptions), new MainDialogClickListener(mainActivity, 7));
                    builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogButtonClickListener(18));
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogShowListener(dialog, 9));
                    Window window = dialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                    dialog.show();
                } else if (GroupManager.getInstance().isBlocked(groupId)) {
                    // isEmpty also treats a null stored hash as having no password.
                    if (TextUtils.isEmpty(AccountManager.getInstance().getLockPasswordMd5())) {
                        // No lock password yet: remember the group and ask for one first
                        mainActivity.pendingLockGroup = groupId;
                        mainActivity.launchActivity(mainActivity, wm_ChangeLockPasswordActivity.class, 0);
                    } else {
                        Group group = GroupManager.getInstance().findById(groupId);
                        if (group != null) {
                            ArrayList groups = new ArrayList();
                            groups.add(group);
                            // lockGroups takes a list, so the single group is wrapped in one.
                            mainActivity.lockGroups(groups);
                        }
                    }
                }
                return true;
            }
            case 7: {
                int defaultValue = wm_MainActivity.defaultValue;
                mainActivity.showUnlockDialog(groupId);
                return true;
            }
            case 8: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Case 8 clears the lock flag only when GroupManager still reports the group as
                // pending locked; the loop runs over a list of at most one group.
                Group group = GroupManager.getInstance().findById(groupId);
                if (group != null) {
                    ArrayList<Group> groups = new ArrayList<>();
                    groups.add(group);
                    ArrayList<String> lockedIds = new ArrayList<>();
                    for (Group item : groups) {
                        if (GroupManager.getInstance().isPendingLocked(item.getGuid())) {
                            lockedIds.add(item.getGuid());
                        }
                    }
                    if (!lockedIds.isEmpty()) {
                        ArrayList updates = new ArrayList();
                        // The current maximum usn is read once and written into every update row.
                        // Each row is a map of local_id, usn, and is_locked set to "0".
                        int maxUsn = SheetDatabase.getInstance().getMaxUsn();
                        for (String id : lockedIds) {
                            HashMap hashMap = new HashMap();
                            hashMap.put("local_id", id);
                            hashMap.put("usn", String.valueOf(maxUsn));
                            hashMap.put("is_locked", "0");
                            updates.add(hashMap);
                        }
                        // The updates are handed to ListUpdateRunnable through TaskRunner; when no
                        // id qualified, nothing is queued.
                        TaskRunner.execute(null, new ListUpdateRunnable(mainActivity, updates, 1));
                    }
                }
                return true;
            }
            case 9: {
                int defaultValue = wm_MainActivity.defaultValue;
                // Cases 9, 10 and 11 and the default pass sort modes 0, 1, 2 and 3, each with the
                // group id.
                mainActivity.applySortOrder(0, groupId);
                return true;
            }
            case 10: {
                int defaultValue = wm_MainActivity.defaultValue;
                mainActivity.applySortOrder(1, groupId);
                return true;
            }
            case 11: {
                int defaultValue = wm_MainActivity.defaultValue;
                mainActivity.applySortOrder(2, groupId);
                return true;
            }
            default: {
                int defaultValue = wm_MainActivity.defaultValue;
                mainActivity.applySortOrder(3, groupId);
                return true;
            }
        }
    }
}

/*
 * Reacts to choices in the group screen's popup menu and to change events for one GroupFragment.
 * onIndexSelected maps menu positions: 0 opens the new-group dialog, 1 puts the main screen into
 * edit mode, and 2 opens settings. onChanged runs a handler chosen by mode. Modes 1 and 3 reset
 * the last sync time and reopen the selected group. Mode 2 queues an update on the main task
 * runner. Any other mode switches the sheet list to the selected group and requests that the trash
 * be emptied on sync.
 */
package app.ui2;

import app.sheet.GroupManager;
import app.sheet.SheetsChangeListener;
import app.sync.SessionState;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.TaskRunner;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class MainActionCallback implements OnIndexSelectedListener, SheetsChangeListener {

    private final GroupFragment fragment;
    private final int mode;

    public MainActionCallback(GroupFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onIndexSelected(int index) {
        // The indices follow the order of the popup list built in MainMenuClickListener: new
        // group, edit, then settings. Any other index is ignored.
        if (index == 0) {
            fragment.showGroupDialog(null, false);
        } else if (index == 1) {
            // Edit mode marks the fragment busy and disables the new-sheet and edit buttons so no
            // second action can start, then locks the activity layout.
            fragment.busy = true;
            fragment.newSheetView.setEnabled(false);
            fragment.editButton.setEnabled(false);
            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
            activity.layoutLocked = true;
            SheetFragment sheetListFragment = activity.sheetListFragment;
            // The sheet list may be absent; when it exists, it switches to editing and refreshes
            // its menus, margins and adapter.
            if (sheetListFragment != null) {
                sheetListFragment.isEditing = true;
                sheetListFragment.updateSearchMenu();
                sheetListFragment.updateSettingsMenu();
                sheetListFragment.updateEditMenu();
                sheetListFragment.updateListMargins();
                sheetListFragment.sheetAdapter.refresh();
            }
            TabletEditorFragment editorFragment = activity.editorFragment;
            if (editorFragment != null) {
                // The editor is covered by a mask while the groups are being edited.
                editorFragment.setMaskVisible(true);
            }
            // Rebinds every group row so each one redraws in edit mode.
            fragment.adapter.notifyDataSetChanged();
        } else if (index == 2) {
            wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
            activity.startActivityWithClass(activity, wm_Tablet_SettingsActivity.class, 802);
        }
    }

    @Override
    public void onChanged() {
        switch (mode) {
            case 1:
                handleThemeApplied();
                break;
            case 2:
                handleSheetsChanged();
                break;
            case 3:
                handleToggleMode();
                break;
            default:
                handleNewSheetAction();
                break;
        }
    }

    private void handleNewSheetAction() {
        // The session token and the sheet list change only when GroupManager still knows the
        // selected id. The empty-trash request below is made in every case.
        String id = GroupManager.getInstance().getSelectedId();
        if (GroupManager.getInstance().findById(id) != null) {
            SessionState.getInstance().token = id;
            SheetFragment sheetListFragment = ((wm_Tablet_MainActivity) fragment.requireActivity()).sheetListFragment;
            if (sheetListFragment != null) {
                // The id "search" puts the sheet list into searching mode; any other id clears it.
                sheetListFragment.isSearching = "search".equals(id);
                sheetListFragment.currentSheetId = id;
                SessionState.getInstance().token = id;
                sheetListFragment.syncSheetState();
                sheetListFragment.hideCards();
            }
        }
        SyncManager syncManager = SyncManager.getInstance();
        // The request is both stored in the database under sync_empty_trash and flagged on the
        // shared SyncManager.
        SheetDatabase.getInstance().setInfo("1", "sync_empty_trash");
        syncManager.emptyTrashSync = true;
    }

    private void handleThemeApplied() {
        // The sync time is cleared before openGroup runs with the currently selected id.
        SyncManager.getInstance().lastSyncTime = 0L;
        String id = GroupManager.getInstance().getSelectedId();
        fragment.openGroup(id);
    }

    private void handleSheetsChanged() {
        // The update does not run inside this call; it is queued on the "main" runner as
        // UpdateRunnable mode 2.
        TaskRunner.execute("main", new UpdateRunnable(fragment, 2));
    }

    private void handleToggleMode() {
        SyncManager.getInstance().lastSyncTime = 0L;
        String id = GroupManager.getInstance().getSelectedId();
        fragment.openGroup(id);
    }
}

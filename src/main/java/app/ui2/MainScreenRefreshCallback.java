/*
 * Runs a follow-up refresh of the sheet list screen when an action completes. The mode given at
 * construction picks the branch. Most branches refresh the sheet adapter's visibility and the menu
 * tint. Modes 4 and 5 also reset the last sync time and re-select a sheet, through the fragment or
 * through the tablet activity. Mode 0 also updates the empty-state views in the list and in the
 * activity's editor fragment, using SheetManager's sheets and the open sheet id from SessionState.
 */
package app.ui2;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.appbar.AppBarLayout;

import app.sheet.ActionCallback;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.MainHandler;
import app.sync.SessionState;
import app.sync.SyncManager;
import app.sync.TaskRunner;

import java.util.ArrayList;

/**
 * mode selects which refresh runs when onDone fires; values above 5 take the default branch.
 */
public final class MainScreenRefreshCallback implements ActionCallback {
    public final SheetFragment fragment;
    public final int mode;


    public MainScreenRefreshCallback(SheetFragment fragment, int sMode) {
        this.mode = sMode;
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        int noDataTip;
        boolean isUser;

        switch (mode) {
            case 0:
                SheetFragment fragment = this.fragment;
                fragment.sheetAdapter.refreshVisibility();

                noDataTip = View.GONE;

                // The list's empty view is shown only while searching with no sheets. Outside a
                // search it stays hidden even when the list is empty.
                if (SheetManager.getInstance().sheets.size() > 0 || !fragment.isSearching) {
                    fragment.noDataView.setVisibility(View.GONE);
                } else {
                    fragment.noDataView.setVisibility(View.VISIBLE);
                }
                // The editor updates below run only during a search and while attached.
                // requireActivity would throw on a detached fragment.
                if (!fragment.isSearching || !fragment.isAdded()) {
                    return;
                }

                // isUser = true means the editor should show its empty state. It is cleared only
                // when the adapter has rows and the open sheet's id is among the current sheet
                // guids.
                isUser = true;

                ArrayList sheets = SheetManager.getInstance().sheets;
                ArrayList owners = new ArrayList();
                // The guids of all current sheets are collected so the open sheet can be looked up
                // by id.
                if (sheets != null && !sheets.isEmpty()) {
                    int sheetIndex = 0;
                    for (int size = sheets.size(); sheetIndex < size; sheetIndex++) {
                        owners.add(((Sheet) sheets.get(sheetIndex)).guid);
                    }
                }

                if (fragment.sheetAdapter
                        .getItemCount() > 0 && owners.contains(SessionState.getInstance()
                        .getOpenSheetId())) {
                    isUser = false;
                }

                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                TabletEditorFragment editorFragment = activity.editorFragment;
                if (editorFragment != null) {
                    if (isUser) {
                        noDataTip = View.VISIBLE;
                    }
                    // noDataTip stays GONE unless the editor is in its empty state.
                    editorFragment.noDataView.setVisibility(noDataTip);

                    CoordinatorLayout.LayoutParams layoutParams =
                            (CoordinatorLayout.LayoutParams) editorFragment.appBar.getLayoutParams();
                    if (isUser) {
                        // With no open sheet the app bar behaviour is removed. Otherwise a new
                        // AppBarLayout.Behavior is installed only when none is set, so an existing
                        // one keeps its state.
                        layoutParams.setBehavior(null);
                    } else {
                        if (layoutParams.getBehavior() == null) {
                            layoutParams.setBehavior(new AppBarLayout.Behavior(editorFragment.requireContext()
                                    , null));
                        }
                    }
                }

                break;
            case 1:
                fragment = this.fragment;

                // The search is not run inline: a DelayedSearchTask in mode 2 is queued on the
                // "main" task runner.
                TaskRunner.execute("main", new DelayedSearchTask(fragment, 2));

                break;
            // Modes 2 and 3 do the same work.
            case 2:
                fragment = this.fragment;
                fragment.updateMenuTint();
                fragment.sheetAdapter.refreshVisibility();

                break;
            case 3:
                fragment = this.fragment;
                fragment.updateMenuTint();
                fragment.sheetAdapter.refreshVisibility();

                break;
            case 4:
                fragment = this.fragment;
                fragment.updateMenuTint();
                SheetListAdapter adapter = (SheetListAdapter) fragment.sheetAdapter;
                // A null adapter skips the visibility refresh but not the reset and re-selection
                // below.
                if (adapter != null) {
                    adapter.refreshVisibility();
                }

                // Clearing the last sync time comes before the sheet is re-selected with no guid.
                SyncManager.getInstance().lastSyncTime = 0;
                fragment.selectSheet(1, null, false);
                break;
            case 5:
                fragment = this.fragment;
                fragment.updateMenuTint();
                adapter = (SheetListAdapter) fragment.sheetAdapter;
                if (adapter != null) {
                    adapter.refreshVisibility();
                }

                SyncManager.getInstance().lastSyncTime = 0;
                // Mode 5 re-selects through the tablet activity rather than the fragment. The cast
                // fails under any other activity.
                activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                activity.selectSheet(1, null, false);
                break;
            // Negative modes also land here. A delayed search in mode 1 is posted 200 ms out, then
            // the group's current sheet is re-selected.
            default:
                fragment = this.fragment;
                adapter = (SheetListAdapter) fragment.sheetAdapter;
                if (adapter != null) {
                    adapter.refreshVisibility();
                }

                MainHandler.postDelayed(new DelayedSearchTask(fragment, 1), 200);

                Group group = GroupManager.getInstance().findById(fragment.currentSheetId);
                Sheet sheet = null;
                if (group != null) {
                    group.getCurSheet();

                    // The sheet is used only if the group's current sheet guid is still in
                    // SheetManager. Otherwise guid stays null and selectSheet gets null.
                    if (SheetManager.getInstance().indexOfGuid(group.getCurSheet()) >= 0) {
                        sheet = SheetManager.getInstance().findSheet(group.getCurSheet());
                    }
                }
                String guid = null;
                if (sheet != null) {
                    guid = sheet.guid;
                }

                fragment.selectSheet(1, guid, false);

                // The menus and list margins are refreshed after the re-selection.
                fragment.updateSearchMenu();
                fragment.updateSettingsMenu();
                fragment.updateEditMenu();
                fragment.updateListMargins();

                break;
        }
    }

}

/*
 * A single click listener class for the sheet list toolbar, where the action code picks the
 * behavior. The actions are: reload and restore the group list selection, open the group or
 * settings menu, lock the current folder, open the subscription screen, clear search, leave edit
 * mode, or open the sheet action menu. Actions 0, 2, 3 and 4 check isAdded before casting the host
 * activity. The action menu's entries depend on the current folder id and on the favorite and
 * pinned flags of the selected sheets.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;

import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.SyncAndMenuListener;
import app.sync.AccountManager;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class ToolbarMenuListener implements View.OnClickListener {

	public final int action;
	public final SheetFragment fragment;

	public ToolbarMenuListener(SheetFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch (action) {
			case 0: {
				// Reloads the sheet list, then, only while attached, has the activity's group list
				// restore its selection; action 2 does the same.
				fragment.postLoad();
				if (fragment.isAdded()) {
					wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
					GroupFragment groupFragment = activity.groupFragment;
					if (null != groupFragment) {
						groupFragment.restoreSelection();
					}
				}
				break;
			}
			case 1: {
				fragment.postLoad();
				ArrayList<String> items = new ArrayList<>();
				items.add(fragment.getString(R.string.tablet_group_edit));
				items.add(fragment.getString(R.string.settings));
				GroupMenuPopup popup = new GroupMenuPopup(fragment.requireContext(), items);
				// GroupListCallback code 3 receives the chosen index: 0 for group edit and 1 for
				// settings. The popup hangs 20 pixels below the button, aligned to its end.
				popup.listener = new GroupListCallback(3, fragment);
				PopupWindowCompat.showAsDropDown(popup, v, 0, 20, Gravity.END);
				break;
			}
			case 2: {
				fragment.postLoad();
				if (fragment.isAdded()) {
					wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
					GroupFragment groupFragment = activity.groupFragment;
					if (null != groupFragment) {
						groupFragment.restoreSelection();
					}
				}
				break;
			}
			case 3: {
				// The lock dialog needs a non-empty current folder id. It opens only when
				// GroupManager reports that folder as syncable and unlocked.
				if (fragment.isAdded() && !TextUtils.isEmpty(fragment.currentSheetId)) {
					if (GroupManager.getInstance().isSyncableUnlocked(fragment.currentSheetId)) {
						wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
						activity.showLockFolderDialog(fragment.currentSheetId);
					}
				}
				break;
			}
			case 4: {
				if (fragment.isAdded()) {
					wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
					activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
				}
				break;
			}
			case 5: {
				// Clears both the field and the stored query before reloading, so the reload sees
				// no filter.
				fragment.searchSrcText.setText("");
				fragment.searchQuery = "";
				fragment.postLoad();
				fragment.hideCards();
				break;
			}
			case 6: {
				// Leaving edit mode rebuilds the menus and margins for the non-edit state and
				// clears pending sync flags. It also releases the activity's layout lock, the
				// group pane's busy state and buttons, and the editor mask.
				fragment.isEditing = false;
				fragment.updateSearchMenu();
				fragment.updateSettingsMenu();
				fragment.updateEditMenu();
				fragment.updateListMargins();
				SheetManager.getInstance().clearNeedSyncFlags();
				fragment.sheetAdapter.refresh();
				fragment.updateMenuTint();
				wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
				activity.layoutLocked = false;
				GroupFragment groupFragment = activity.groupFragment;
				if (null != groupFragment) {
					groupFragment.busy = false;
					groupFragment.newSheetView.setEnabled(true);
					groupFragment.editButton.setEnabled(true);
					groupFragment.adapter.notifyDataSetChanged();
				}
				TabletEditorFragment editorFragment = activity.editorFragment;
				if (null != editorFragment) {
					editorFragment.setMaskVisible(false);
				}
				break;
			}
			default: {
				// Folder id "2" has its own export menu. Id "1" and hidden folders get the put
				// back and erase menu handled by SheetMenuListener kind 0.
				if ("2".equals(fragment.currentSheetId)) {
					fragment.showExportMenu(v);
				} else if ("1".equals(fragment.currentSheetId) || GroupManager.getInstance().isHidden(fragment.currentSheetId)) {
					ArrayList<String> items = new ArrayList<>();
					items.add(fragment.getString(R.string.put_back));
					items.add(fragment.getString(R.string.erase));
					GroupMenuPopup popup = new GroupMenuPopup(fragment.requireContext(), items);
					popup.listener = new SheetMenuListener(fragment, popup, 0);
					PopupWindowCompat.showAsDropDown(popup, v, 0, -20, Gravity.START);
				} else {
					ArrayList<String> items = new ArrayList<>();
					items.add(fragment.getString(R.string.move_sheet));
					items.add(fragment.getString(R.string.export));
					items.add(fragment.getString(R.string.del_sheet));
					ArrayList<Sheet> sheets = SheetFragment.getSheets();
					// Both loops start true, so an empty selection counts as all favorite and all
					// pinned.
					boolean allFavorite = true;
					for (Sheet sheet : sheets) {
						if (!sheet.favorite) {
							allFavorite = false;
							break;
						}
					}
					boolean allPinned = true;
					for (Sheet sheet : sheets) {
						if (!sheet.pinned) {
							allPinned = false;
							break;
						}
					}
					// Without a subscription, the menu offers pin rather than unpin.
					if (!AccountManager.getInstance().isSubscribed()) {
						allPinned = false;
					}
					// Example: in an ordinary folder, a selection that is all favorite but not all
					// pinned gives unfav, pin, move, export, delete. In "all" or "search" the pin
					// entry is left out, giving unfav, move, export, delete.
					if (allFavorite) {
						items.add(0, fragment.getString(R.string.menu_unfav));
					} else {
						items.add(0, fragment.getString(R.string.menu_fav));
					}
					if (!"all".equals(fragment.currentSheetId) && !"search".equals(fragment.currentSheetId)) {
						if (allPinned) {
							items.add(1, fragment.getString(R.string.menu_unpin));
						} else {
							items.add(1, fragment.getString(R.string.menu_pin));
						}
					}
					GroupMenuPopup popup = new GroupMenuPopup(fragment.requireContext(), items);
					// The listener receives this list, whose order varies: move is at index 2 when
					// the pin entry is present and at index 1 when it is not.
					popup.listener = new SyncAndMenuListener(fragment, items, v, popup);
					PopupWindowCompat.showAsDropDown(popup, v, 0, -20, Gravity.START);
				}
				break;
			}
		}
	}
}

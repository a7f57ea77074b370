/*
 * Handles a choice in a sheet action popup. Kind 0 serves the put back and erase menu built by
 * ToolbarMenuListener: index 0 puts the selected sheets back through a task on the sheet thread,
 * and index 1 asks to erase them. Any other kind maps indices 0 to 5 to export, unlock, archive,
 * lock, hide and restore on the fragment. The popup is dismissed after every choice, including an
 * unmatched index.
 */
package app.ui2;

import app.sheet.Sheet;
import app.sheet.SheetFolderTask;
import app.sheet.SheetManager;
import app.sync.TaskRunner;

import java.util.ArrayList;

public final class SheetMenuListener implements OnIndexSelectedListener {

	public final int kind;
	public final SheetFragment fragment;
	public final GroupMenuPopup popup;

	public SheetMenuListener(SheetFragment fragment, GroupMenuPopup popup, int kind) {
		this.kind = kind;
		this.fragment = fragment;
		this.popup = popup;
	}

	@SuppressWarnings("all")
	@Override
	public void onIndexSelected(int index) {
		switch (kind) {
			case 0: {
				// The selection is copied, so the action works on a snapshot that later changes to
				// the fragment's list do not touch.
				ArrayList<Sheet> sheets = new ArrayList<>(SheetFragment.getSheets());
				if (index == 0) {
					// With nothing selected, put back is skipped but the popup still closes.
					if (!sheets.isEmpty()) {
						SheetManager manager = SheetManager.getInstance();
						MainScreenRefreshCallback callback = new MainScreenRefreshCallback(fragment, 4);
						// Put back runs on the sheet thread; MainScreenRefreshCallback receives the
						// outcome.
						TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(manager, sheets, callback, 2));
					}
				} else if (index == 1) {
					fragment.confirmErase(sheets);
				}
				popup.dismiss();
				break;
			}
			default: {
				ArrayList<Sheet> sheets = new ArrayList<>(SheetFragment.getSheets());
				if (index == 0) {
					fragment.exportSheets(sheets);
				} else if (index == 1) {
					fragment.unlockSheets(sheets);
				} else if (index == 2) {
					fragment.archiveSheets(sheets);
				} else if (index == 3) {
					fragment.lockSheets(sheets);
				} else if (index == 4) {
					fragment.hideSheets(sheets);
				} else if (index == 5) {
					fragment.restoreSheets(sheets);
				}
				popup.dismiss();
				break;
			}
		}
	}
}

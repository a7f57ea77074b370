/*
 * Maps three callback interfaces onto one class, and target means something different for each
 * callback. It is a GroupSelectorAdapter for onChanged, a HistoryPreviewFragment or SheetFragment
 * for onIndexSelected (chosen by kind), and a DeleteAccountFragment for onResult. Pairing a
 * callback with the wrong target throws ClassCastException at the cast.
 */
package app.ui2;

import androidx.appcompat.app.AlertDialog;

import app.sheet.SheetsChangeListener;
import app.sync.BooleanCallback;
import app.sync.TaskRunner;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import pro.renbevio.android.R;

public final class GroupListCallback implements SheetsChangeListener, OnIndexSelectedListener, BooleanCallback {
	public final int kind;
	public final Object target;

	public GroupListCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onChanged() {
		((GroupSelectorAdapter) target).notifyDataSetChanged();
	}

	@Override
	public void onIndexSelected(int index) {
		switch (kind) {
			case 1 -> {
				HistoryPreviewFragment f = (HistoryPreviewFragment) target;
				if (index == 0) {
					if (f.sheetGuid != null) {
						AlertDialog.Builder d = new AlertDialog.Builder(f.requireContext(), R.style.alert_dialog_theme);
						d.setMessage(R.string.restore_to_sheet);
						d.setPositiveButton(R.string.ok, new RestoreDialogClickListener(f, 0));
						// A null negative listener makes Cancel simply dismiss the dialog.
						d.setNegativeButton(R.string.cancel, null);
						d.show();
					}
				} else if (index == 1) {
					if (f.sheetGuid != null) {
						AlertDialog.Builder d = new AlertDialog.Builder(f.requireContext(), R.style.alert_dialog_theme);
						d.setMessage(R.string.restore_to_new);
						d.setPositiveButton(R.string.ok, new RestoreDialogClickListener(f, 1));
						d.setNegativeButton(R.string.cancel, null);
						d.show();
					}
				}
			}
			default -> {
				// For any other kind, index 0 puts the tablet main activity into edit mode and
				// index 1 opens the settings activity with request code 802; other indexes do
				// nothing.
				SheetFragment fragment = (SheetFragment) target;
				if (index == 0) {
					if (fragment.isAdded()) {
						wm_Tablet_MainActivity a = (wm_Tablet_MainActivity) fragment.requireActivity();
						// Locks the layout, then sets isEditing before the menu, margin and row
						// refresh calls, so the rows they rebind can show edit mode; the editor
						// gets a mask while editing.
						a.layoutLocked = true;
						if (a.sheetListFragment != null) {
							a.sheetListFragment.isEditing = true;
							a.sheetListFragment.updateSearchMenu();
							a.sheetListFragment.updateSettingsMenu();
							a.sheetListFragment.updateEditMenu();
							a.sheetListFragment.updateListMargins();
							a.sheetListFragment.sheetAdapter.refreshVisibility();
						}
						if (a.editorFragment != null) {
							a.editorFragment.setMaskVisible(true);
						}
					}
				} else if (index == 1) {
					if (fragment.isAdded()) {
						wm_Tablet_MainActivity a = (wm_Tablet_MainActivity) fragment.requireActivity();
						a.startActivityWithClass(a, wm_Tablet_SettingsActivity.class, 802);
					}
				}
			}
		}
	}

	@Override
	public void onResult(boolean v) {
		DeleteAccountFragment fragment = (DeleteAccountFragment) target;
		// Defers the work to the task runner's "main" queue, handing over the fragment, the
		// boolean result and a fixed code of 9.
		TaskRunner.execute("main", new com.google.android.material.internal.FlagActionRunnable(fragment, v, 9));
	}
}

/*
 * Handles clicks on sheet menu items, with mode choosing the action. Owner is a SheetsFragment for
 * modes 0 to 13 and a wm_MainActivity for any other mode. Modes 0 to 5, 7 and 8 read the current
 * selection from SheetsFragment.getSheets(), return false when it is empty, and clear the search
 * focus first if the fragment is in search mode. Folder and pin changes are queued as a
 * SheetFolderTask on the sheet thread with an operation code. Erasing sheets and emptying the
 * trash first ask for confirmation in a dialog. The return value tells the menu whether the click
 * was handled.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.sheet.SheetManager;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SearchActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import pro.renbevio.android.R;

public final class SheetMenuItemListener implements MenuItem.OnMenuItemClickListener {
	/**
	 * Values 0 to 13 select a sheet action; any other value takes the empty-trash branch.
	 */
	public final int mode;
	/**
	 * Cast to SheetsFragment for modes 0 to 13 and to wm_MainActivity otherwise, so a mismatched
	 * owner throws ClassCastException.
	 */
	public final Object owner;

	public SheetMenuItemListener(int mode, Object owner) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		int mode = this.mode;
		int handled = 0;
		Object owner = this.owner;
		switch (mode) {
			case 0: {
				SheetsFragment fragment = (SheetsFragment) owner;
				// The selection comes from a static accessor, not from this fragment instance.
				ArrayList list = SheetsFragment.getSheets();
				if (list.isEmpty()) {
					return false;
				}
				if (fragment.searchSheet) {
					((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
				}
				SheetManager manager = SheetManager.getInstance();
				// Unlike modes 1 to 4, this mode passes the Sheet objects themselves, with
				// operation code 2 and a DeferredAction2 of kind 1 as the callback.
				DeferredAction2 callback = new DeferredAction2(1, fragment);
				TaskRunner.execute("co.renbevio.android.sheet_thread", new app.sheet.SheetFolderTask(manager, list, callback, 2));
				handled = 1;
				// handled was just set to 1, so this path always returns true.
				return handled != 0;
			}
			// Modes 1 and 2 share the same logic and differ only in operation code, 3 versus 1.
			// Without a subscription they show the favorite subscribe prompt and return false.
			case 1: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				if (!AccountManager.getInstance().isSubscribed()) {
					fragment.showSubscribeDialog(fragment.getString(R.string.fav_sub_alert));
				} else {
					ArrayList list = SheetsFragment.getSheets();
					if (!list.isEmpty()) {
						if (fragment.searchSheet) {
							((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
						}
						// Only guids are passed to the task, collected in selection order.
						ArrayList guids = new ArrayList();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							guids.add(((app.sheet.Sheet) iterator.next()).guid);
						}
						SheetManager manager = SheetManager.getInstance();
						ResetSyncTask resetTask = new ResetSyncTask(1);
						TaskRunner.execute("co.renbevio.android.sheet_thread", new app.sheet.SheetFolderTask(manager, guids, resetTask, 3));
						// After the task is queued, the showFav reading setting is switched on;
						// the write is skipped when it is already on.
						if (!app.sync.ReadingSettings.getInstance().showFav) {
							app.sync.ReadingSettings.getInstance().setShowFav(true);
						}
						handled2 = 1;
					}
				}
				handled = handled2;
				return handled != 0;
			}
			case 2: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				if (!AccountManager.getInstance().isSubscribed()) {
					fragment.showSubscribeDialog(fragment.getString(R.string.fav_sub_alert));
				} else {
					ArrayList list = SheetsFragment.getSheets();
					if (!list.isEmpty()) {
						if (fragment.searchSheet) {
							((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
						}
						ArrayList guids = new ArrayList();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							guids.add(((app.sheet.Sheet) iterator.next()).guid);
						}
						SheetManager manager = SheetManager.getInstance();
						ResetSyncTask resetTask = new ResetSyncTask(1);
						TaskRunner.execute("co.renbevio.android.sheet_thread", new app.sheet.SheetFolderTask(manager, guids, resetTask, 1));
						if (!app.sync.ReadingSettings.getInstance().showFav) {
							app.sync.ReadingSettings.getInstance().setShowFav(true);
						}
						handled2 = 1;
					}
				}
				handled = handled2;
				return handled != 0;
			}
			// Modes 3 and 4 mirror modes 1 and 2, but use the pin subscribe prompt, operation
			// codes 4 and 0, and leave showFav unchanged.
			case 3: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				if (!AccountManager.getInstance().isSubscribed()) {
					fragment.showSubscribeDialog(fragment.getString(R.string.pin_sub_alert));
				} else {
					ArrayList list = SheetsFragment.getSheets();
					if (!list.isEmpty()) {
						if (fragment.searchSheet) {
							((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
						}
						ArrayList guids = new ArrayList();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							guids.add(((app.sheet.Sheet) iterator.next()).guid);
						}
						SheetManager manager = SheetManager.getInstance();
						ResetSyncTask resetTask = new ResetSyncTask(1);
						TaskRunner.execute("co.renbevio.android.sheet_thread", new app.sheet.SheetFolderTask(manager, guids, resetTask, 4));
						handled2 = 1;
					}
				}
				handled = handled2;
				return handled != 0;
			}
			case 4: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				if (!AccountManager.getInstance().isSubscribed()) {
					fragment.showSubscribeDialog(fragment.getString(R.string.pin_sub_alert));
				} else {
					ArrayList list = SheetsFragment.getSheets();
					if (!list.isEmpty()) {
						if (fragment.searchSheet) {
							((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
						}
						ArrayList guids = new ArrayList();
						Iterator iterator = list.iterator();
						while (iterator.hasNext()) {
							guids.add(((app.sheet.Sheet) iterator.next()).guid);
						}
						SheetManager manager = SheetManager.getInstance();
						ResetSyncTask resetTask = new ResetSyncTask(1);
						TaskRunner.execute("co.renbevio.android.sheet_thread", new app.sheet.SheetFolderTask(manager, guids, resetTask, 0));
						handled2 = 1;
					}
				}
				handled = handled2;
				return handled != 0;
			}
			// Erasing is not done here; the positive button's DialogChoiceListener of kind 2
			// receives the fragment and the selection.
			case 5: {
				SheetsFragment fragment = (SheetsFragment) owner;
				ArrayList list = SheetsFragment.getSheets();
				if (list.isEmpty()) {
					return false;
				}
				if (fragment.searchSheet) {
					((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
				}
				String title;
				String message;
				// Exactly one selected sheet uses the singular warning strings; two or more use
				// the plural ones.
				if (list.size() == 1) {
					title = fragment.getString(R.string.erase_sheet_warning1);
					message = fragment.getString(R.string.erase_sheet_warning2);
				} else {
					title = fragment.getString(R.string.erase_sheet_warning1s);
					message = fragment.getString(R.string.erase_sheet_warning2s);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.waring_alert_dialog_theme);
				TextView view = new TextView(fragment.getContext());
				view.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
				// The title gets 10 dp of padding above and below and 20 dp at the sides,
				// converted to pixels.
				int paddingV = app.sync.DisplayUtils.dpToPx(10.0F, true);
				int paddingH = app.sync.DisplayUtils.dpToPx(20.0F, true);
				view.setPadding(paddingH, paddingV, paddingH, paddingV);
				view.setText(title);
				// Style 1 is Typeface.BOLD and unit 2 is TypedValue.COMPLEX_UNIT_SP, so the custom
				// title shows bold at 18sp.
				view.setTypeface(view.getTypeface(), 1);
				view.setTextSize(2, 18.0F);
				builder.setCustomTitle(view);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.erase_confirm, new DialogChoiceListener(2, fragment, list));
				builder.setNegativeButton(R.string.cancel, new SubscribeDialogListener(fragment, 0));
				fragment.dialog = builder.create();
				fragment.dialog.show();
				return true;
			}
			// This mode does not check the selection. It opens the group selector with move_sheet
			// set to true and passes the value 600 to launchActivityWithExtras.
			case 6: {
				SheetsFragment fragment = (SheetsFragment) owner;
				if (fragment.searchSheet) {
					((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean("move_sheet", true);
				((ThemedActivity) fragment.requireActivity()).launchActivityWithExtras(fragment.getActivity(), wm_GroupSelectorActivity.class, bundle, 600);
				return true;
			}
			// The selected sheets go straight to SheetManager.reorderSheets instead of a
			// sheet-thread task, with a DeferredAction2 of kind 2 as the callback.
			case 7: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				ArrayList list = SheetsFragment.getSheets();
				if (!list.isEmpty()) {
					if (fragment.searchSheet) {
						((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
					}
					SheetManager.getInstance().reorderSheets(list, new DeferredAction2(2, fragment));
					handled2 = 1;
				}
				handled = handled2;
				return handled != 0;
			}
			case 8: {
				int handled2 = 0;
				SheetsFragment fragment = (SheetsFragment) owner;
				ArrayList list = SheetsFragment.getSheets();
				if (!list.isEmpty()) {
					if (fragment.searchSheet) {
						((wm_SearchActivity) fragment.requireActivity()).clearSearchFocus();
					}
					// The guids go to wm_ExportImageActivity under the export_sheet_guids extra,
					// in selection order.
					ArrayList<String> guids = new ArrayList<>();
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						guids.add(((app.sheet.Sheet) iterator.next()).guid);
					}
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("export_sheet_guids", guids);
					Intent intent = new Intent(fragment.requireActivity(), wm_ExportImageActivity.class);
					intent.putExtras(bundle);
					fragment.requireActivity().startActivity(intent);
					handled2 = 1;
				}
				handled = handled2;
				return handled != 0;
			}
			// Modes 9 to 13 return whatever the matching export method on the fragment returns,
			// without reading the selection here.
			case 9:
				return ((SheetsFragment)owner).exportImage();
			case 10:
				return ((SheetsFragment)owner).exportPdf();
			case 11:
				return ((SheetsFragment)owner).exportDoc();
			case 12:
				return ((SheetsFragment)owner).exportMarkdown();
			case 13:
				return ((SheetsFragment)owner).exportRenbevio();
			// Confirms emptying the trash; both buttons use MainDialogClickListener, with code 10
			// for confirm and 11 for cancel.
			default: {
				wm_MainActivity activity = (wm_MainActivity)owner;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
				builder.setTitle(activity.getString(R.string.clean_trash));
				builder.setMessage(activity.getString(R.string.empty_trash_warning2));
				builder.setPositiveButton(activity.getString(R.string.empty_trash_confirm), new MainDialogClickListener(activity, 10));
				builder.setNegativeButton(activity.getString(R.string.cancel), new MainDialogClickListener(activity, 11));
				(activity.tertiaryDialog = builder.create()).setOnShowListener(new DialogShowListener2(6, activity));
				Window window = activity.tertiaryDialog.getWindow();
				// Throws NullPointerException here if the dialog has no window, rather than at the
				// setBackgroundDrawable call.
				Objects.requireNonNull(window);
				window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
				activity.tertiaryDialog.show();
				return true;
			}
		}
	}
}

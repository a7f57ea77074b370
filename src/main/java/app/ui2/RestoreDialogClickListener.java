/*
 * Carries out the confirmed restore of the history snapshot held by HistoryPreviewFragment. Mode 0
 * writes the snapshot back into its sheet and always closes the activity, found sheet or not. Any
 * other mode saves the snapshot as a new sheet under the old title, and closes the activity only
 * when a sheet was found and saving returned an id.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import app.event.EventMessage;
import app.events.RefreshEvent;
import app.sheet.Group;
import app.sheet.GroupManager;
import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.SyncManager;

import java.util.HashMap;

import pro.renbevio.android.R;

public final class RestoreDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final HistoryPreviewFragment fragment;

	public RestoreDialogClickListener(HistoryPreviewFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0 -> {
				// Tags from the snapshot are applied before the lookup, so they take effect even
				// when no sheet matches the guid.
				SyncManager.getInstance().applyTagSet(fragment.historyContent);
				Sheet sheet = SheetManager.getInstance().findSheet(fragment.sheetGuid);
				if (sheet != null) {
					// Only a loaded sheet is overwritten (updateContent posts its reload). The success
					// message carries its guid: a mind map open on that sheet turns read-only.
					if (sheet.loaded) {
						sheet.updateContent(0, fragment.historyContent);
						EventMessage m = new EventMessage();
						String guid = fragment.sheetGuid;
						m.data = new HashMap<>();
						m.data.put("guid", guid);
						m.success = true;
						EventBus.getDefault().post(m);
						Toast.makeText(fragment.requireContext(), R.string.restore_to_sheet_done, Toast.LENGTH_LONG).show();
					}
				}
				fragment.requireActivity().finish();
			}
			default -> {
				Sheet sheet = SheetManager.getInstance().findSheet(fragment.sheetGuid);
				if (sheet != null) {
					// A null snapshot is saved as empty text; a null id from saveContent skips the
					// toast, the tag update, the refresh and finish, which leaves the screen open.
					String newSheetId = SheetManager.getInstance().saveContent(sheet.title, fragment.historyContent == null ? "" : fragment.historyContent);
					if (newSheetId != null) {
						Sheet sheet_2 = SheetManager.getInstance().findSheet(newSheetId);
						if (sheet_2 != null) {
							// The group is looked up by the new sheet's title, and the toast
							// naming the group appears only when one is found.
							Group group = GroupManager.getInstance().findById(sheet_2.title);
							if (group != null) {
								Toast.makeText(fragment.requireContext(), String.format(fragment.getString(R.string.restore_to_new_done), group.getTitle()), Toast.LENGTH_LONG).show();
							}
						}
						SyncManager.getInstance().applyTagSet(fragment.historyContent);
						// The RefreshEvent is posted only after the snapshot's tags are applied.
						EventBus.getDefault().post(new RefreshEvent());
						fragment.requireActivity().finish();
					}
				}
			}
		}
	}
}

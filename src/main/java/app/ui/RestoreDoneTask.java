/*
 * Runs follow-up work once a restore finishes, choosing the work by mode. Mode 0 expects a
 * wm_HistoryPreviewActivity context and a sheet guid payload. It posts a sheets-reloaded event,
 * then shows a dialog naming the sheet's group, but only if both the sheet and the group are
 * found. Any other mode expects a SheetsFragment and a Group. It leaves selection mode, zeroes the
 * last sync time and queues a DispatchRunnable on the "main" task runner.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.wm_HistoryPreviewActivity;

import pro.renbevio.android.R;
import org.greenrobot.eventbus.EventBus;

public final class RestoreDoneTask implements app.sheet.ActionCallback {
	public final int mode;
	public final Object context;
	public final Object payload;

	public RestoreDoneTask(int mode, Object context, Object payload) {
		this.mode = mode;
		this.context = context;
		this.payload = payload;
	}

	@Override
	public final void onDone() {
		int mode = this.mode;
		Object payloadValue = this.payload;
		Object ctx = this.context;
		switch (mode) {
			case 0:
				Context context = (wm_HistoryPreviewActivity)ctx;
				String guid = (String)payloadValue;
				EventBus bus = EventBus.getDefault();
				app.event.EventMessage message = new app.event.EventMessage();
				message.sheetsReloaded = true;
				// The reloaded-list event is posted before the lookup, so it fires even when the sheet
				// or its group is missing.
				bus.post(message);
				app.sheet.Sheet sheet = app.sheet.SheetManager.getInstance().findSheet(guid);
				if (sheet != null) {
					// The group is looked up by passing the sheet's title field to findById.
					app.sheet.Group group = app.sheet.GroupManager.getInstance().findById(sheet.title);
					if (group != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
						builder.setMessage(String.format(context.getString(R.string.restore_to_new_done), group.getTitle()));
						// A null listener on the positive button means tapping OK only dismisses
						// the dialog.
						builder.setPositiveButton(R.string.ok, null);
						builder.show();
					}
				}
				return;
			default:
				SheetsFragment fragment = (SheetsFragment) ctx;
				app.sheet.Group group = (app.sheet.Group) payloadValue;
				fragment.exitSelection();
				fragment.updateSelectionTitle();
				app.sync.SyncManager.getInstance().lastSyncTime = 0L;
				app.sync.TaskRunner.execute("main", new androidx.browser.trusted.DispatchRunnable(9, fragment, group));
				return;
		}
	}
}

/*
 * Serves the export preview screen. A file-save outcome is posted with its save type to the
 * main-thread runner. A permission result retries the action the fragment recorded in lastError.
 */
package app.ui2;

import androidx.activity.result.ActivityResultCallback;

import app.ui.MultiTaskRunnable;
import export.FileSavedListener;
import app.identity.IdentityProvider;
import app.sync.TaskRunner;

public final class PermissionResultCallback implements FileSavedListener, ActivityResultCallback {

	public final ExportPreviewFragment host;

	public PermissionResultCallback(ExportPreviewFragment host) {
		this.host = host;
	}

	@Override
	public void onFileSaved(String type, boolean success) {
		TaskRunner.execute("main", new MultiTaskRunnable(host, success, type, 4));
	}

	@Override
	public void onActivityResult(Object block) {
		boolean result = (Boolean) block;
		// A false result does nothing.
		if (result) {
			ExportPreviewFragment fragment = host;
			// 1: share the image, 2: write the export file
			if (fragment.lastError == 1) {
				fragment.shareImage();
			} else if (fragment.lastError == 2) {
				fragment.showSaveToast = true;
				if (fragment.templateIndex >= 0) {
					IdentityProvider.getBackupProvider();
				}
				fragment.getExportFile();
			}
		}
	}
}

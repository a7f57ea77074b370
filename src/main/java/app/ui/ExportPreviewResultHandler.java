/*
 * Relays export callbacks for the preview activity: a saved file's path and image flag go to a
 * MultiTaskRunnable of kind 0 run through TaskRunner on "main", and a granted permission resumes
 * whatever action the activity recorded in pendingAction.
 */
package app.ui;

import androidx.activity.result.ActivityResultCallback;

import app.sync.TaskRunner;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import export.FileSavedListener;

/**
 * File-saved and permission-result callback for
 * {@link wm_ExportPreviewActivity}.
 */
public final class ExportPreviewResultHandler implements FileSavedListener, ActivityResultCallback {

    public final wm_ExportPreviewActivity activity;

    public ExportPreviewResultHandler(wm_ExportPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSaved(String path, boolean isImage) {
        TaskRunner.execute("main", new MultiTaskRunnable(activity, isImage, path, 0));
    }

    @Override
    public void onActivityResult(Object result) {
        boolean granted = (Boolean) result;
        if (granted) {
            // 1 shares the image and 2 saves it to the gallery; any other value, or a denied
            // permission, does nothing.
            int action = activity.pendingAction;
            if (action == 1) {
                activity.shareImage();
            } else if (action == 2) {
                activity.saveToGallery();
            }
        }
    }
}

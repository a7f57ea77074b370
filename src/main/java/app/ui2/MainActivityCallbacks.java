/*
 * Connects the tablet main activity to three callback types: a sheets-changed listener, a
 * permission result callback and a lock result callback. onChanged marks the shared session dirty
 * and refreshes one group row. onActivityResult resumes the export or save that the activity
 * recorded before asking for permission. onResult passes lock results to LockResultRunnable on the
 * "main" queue. Only onResult reads kind.
 */
package app.ui2;

import android.graphics.Bitmap;

import androidx.activity.result.ActivityResultCallback;

import app.document.DocumentParser;
import app.sheet.SheetsChangeListener;
import app.sync.ListResultCallback;
import app.sync.SessionState;
import app.sync.TaskRunner;
import app.sync.WhatsNewHelper;
import app.ui.ActionRunnable2;

import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class MainActivityCallbacks implements ListResultCallback, SheetsChangeListener, ActivityResultCallback {
    public final int kind;
    public final wm_Tablet_MainActivity activity;

    public MainActivityCallbacks(wm_Tablet_MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onChanged() {
        int i = wm_Tablet_MainActivity.REQUEST_CODE;
        // The row refresh at adapter position 1 happens only when the flag goes from false to
        // true, so it runs once until something clears the flag. The what's-new check runs on
        // every call.
        boolean dirty = SessionState.getInstance().dirty;
        wm_Tablet_MainActivity baseTabletActivity = this.activity;
        if (!dirty) {
            SessionState.getInstance().dirty = true;
            GroupFragment group1Fragment = baseTabletActivity.groupFragment;
            if (group1Fragment != null) {
                group1Fragment.adapter.notifyItemChanged(1);
            }
        }
        WhatsNewHelper.getInstance().showWhatsNew(baseTabletActivity);
    }

    @Override
    public void onActivityResult(Object obj) {
        // The result is cast to Boolean, which fits a single permission request. A denied
        // permission drops the pending action and shows nothing.
        Boolean isGranted = (Boolean) obj;
        int i = wm_Tablet_MainActivity.REQUEST_CODE;
        if (isGranted.booleanValue()) {
            wm_Tablet_MainActivity baseTabletActivity = this.activity;
            // pendingAction picks the work. Values 1, 2 and 3 export with the same number, and 4
            // exports with 5. Value 5 exports with 4 and then also saves the mind map image. Value
            // 10 only saves the image, and any other value does nothing.
            int pendingAction = baseTabletActivity.pendingPermissionAction;
            if (pendingAction != 1) {
                if (pendingAction != 2) {
                    if (pendingAction != 3) {
                        if (pendingAction != 4) {
                            if (pendingAction != 5) {
                                if (pendingAction != 10) {
                                    return;
                                }
                            } else {
                                baseTabletActivity.exportSheets(4);
                            }
                            // Save the mind map as an image
                            Bitmap exportBitmap = baseTabletActivity.mindMapView.exportBitmap();
                            if (exportBitmap != null) {
                                wm_MindMapView mindMapView = baseTabletActivity.mindMapView;
                                // A mind map without a root topic is saved with an empty name.
                                String sheetName = mindMapView.rootTopic != null ? DocumentParser.getInstance().parse(mindMapView.rootTopic.label).text.toString() : "";
                                // The image save runs through TaskRunner with a null queue name,
                                // unlike the lock results below, which go to "main".
                                TaskRunner.execute(null, new ActionRunnable2(baseTabletActivity, sheetName, exportBitmap, 16));
                                return;
                            } else {
                                baseTabletActivity.showMessage(R.string.mindmap_cannot_save);
                                return;
                            }
                        }
                        baseTabletActivity.exportSheets(5);
                        return;
                    }
                    baseTabletActivity.exportSheets(3);
                    return;
                }
                baseTabletActivity.exportSheets(2);
                return;
            }
            baseTabletActivity.exportSheets(1);
        }
    }

    @Override
    public void onResult(final ArrayList arrayList, final boolean unlocked, final boolean clearLockTime) {
        // Kind 0 has the runnable report a lock result, and any other kind a lock-removal result.
        // All three arguments pass through unchanged.
        switch (this.kind) {
            case 0:
                {
                    int i = wm_Tablet_MainActivity.REQUEST_CODE;
                    TaskRunner.execute("main", new LockResultRunnable(this.activity, unlocked, arrayList, clearLockTime, 0));
                    return;
                }
            default:
                {
                    int i = wm_Tablet_MainActivity.REQUEST_CODE;
                    TaskRunner.execute("main", new LockResultRunnable(this.activity, unlocked, arrayList, clearLockTime, 1));
                    return;
                }
        }
    }
}

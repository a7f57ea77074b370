/*
 * Handles the dialog buttons of the history preview screen. Action 0 restores the previewed
 * content into the live sheet, and any other action returns the preview's guid to the caller and
 * closes the screen.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.sheet.Sheet;
import app.sheet.SheetManager;
import app.sync.SyncManager;

import co.renbevio.android.activities.wm_HistoryPreviewActivity;

public final class HistoryPreviewClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final wm_HistoryPreviewActivity activity;

    public HistoryPreviewClickListener(wm_HistoryPreviewActivity historyPreviewActivity, int i) {
        this.action = i;
        this.activity = historyPreviewActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int action = this.action;
        wm_HistoryPreviewActivity historyPreviewActivity = this.activity;
        switch (action) {
            case 0: {
                int defaultValue = wm_HistoryPreviewActivity.defaultValue;
                // The sheet is looked up by sheetGuid; if it is gone, or if saveContent returns
                // null, the click does nothing.
                Sheet sheet = SheetManager.getInstance().findSheet(historyPreviewActivity.sheetGuid);
                if (sheet != null) {
                    String title = sheet.title;
                    String content = historyPreviewActivity.content;
                    // A null preview content is saved as an empty string under the sheet's
                    // existing title.
                    String result = SheetManager.saveContent(title, content == null ? "" : content);
                    if (result != null) {
                        // Only a non-null save result triggers the change notification with
                        // RestoreDoneTask and the tag update from the content.
                        SheetManager.getInstance().notifyChanged(false, new RestoreDoneTask(0, historyPreviewActivity, result));
                        SyncManager.getInstance().applyTagSet(historyPreviewActivity.content);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                int defaultValue = wm_HistoryPreviewActivity.defaultValue;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("guid", historyPreviewActivity.guid);
                intent.putExtras(bundle);
                // -1 is Activity.RESULT_OK, and the result carries the guid field under the key
                // "guid".
                historyPreviewActivity.setResult(-1, intent);
                historyPreviewActivity.finish();
                return;
            }
        }
    }
}

/*
 * Once an action completes, opens wm_EditorActivity for the stored sheet id by launching it
 * through the main activity, with the id in a Bundle under "sheet_id". Whatever the mode, the same
 * bundle and the same call with a final argument of 0 are used, so mode does not change the
 * result.
 */
package app.ui;

import android.os.Bundle;

import app.sheet.ActionCallback;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;

public final class SheetOpenCallback implements ActionCallback {
    public final int mode;
    public final wm_MainActivity activity;
    /**
     * Copied into the bundle as it is; a null id is stored as a null string under the key.
     */
    public final String sheetId;

    public SheetOpenCallback(int mode, wm_MainActivity activity, String sheetId) {
        this.mode = mode;
        this.activity = activity;
        this.sheetId = sheetId;
    }

    @Override
    public final void onDone() {
        int mode = this.mode;
        String sheetId = this.sheetId;
        wm_MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                Bundle bundle = new Bundle();
                bundle.putString("sheet_id", sheetId);
                // The activity is passed both as the receiver and as the first argument.
                activity.launchActivityWithExtras(activity, wm_EditorActivity.class, bundle, 0);
                break;
            }
            case 1: {
                Bundle bundle = new Bundle();
                bundle.putString("sheet_id", sheetId);
                activity.launchActivityWithExtras(activity, wm_EditorActivity.class, bundle, 0);
                break;
            }
            case 2: {
                Bundle bundle = new Bundle();
                bundle.putString("sheet_id", sheetId);
                activity.launchActivityWithExtras(activity, wm_EditorActivity.class, bundle, 0);
                break;
            }
            default: {
                Bundle bundle = new Bundle();
                bundle.putString("sheet_id", sheetId);
                activity.launchActivityWithExtras(activity, wm_EditorActivity.class, bundle, 0);
                break;
            }
        }
    }
}

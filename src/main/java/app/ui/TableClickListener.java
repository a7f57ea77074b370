/*
 * Handles clicks for wm_TableActivity, chosen by mode. Mode 0 acts only when the activity has
 * unsaved changes: it posts an ActionRunnable2 to the UI thread carrying a JavaScript expression
 * that returns the table data as JSON text prefixed with "TEXT:". That runnable is paired with an
 * ActionListener wrapping a TableToggleListener. Mode 0 does nothing when there are no unsaved
 * changes, and any other mode finishes the activity.
 */
package app.ui;

import android.view.View;

import co.renbevio.android.activities.wm_TableActivity;

public final class TableClickListener implements View.OnClickListener {
    public final int mode;
    public final wm_TableActivity activity;

    public TableClickListener(wm_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        final wm_TableActivity activity = this.activity;
        switch (mode) {
            case 0:
                if (activity.hasUnsavedChanges) {
                    activity.runOnUiThread(
                            new ActionRunnable2(activity,
                                    "'TEXT:' + JSON.stringify(get_table_data());",
                                    new ActionListener(activity, new TableToggleListener(activity, 2), 0),
                                    4));
                    return;
                }
                return;
            default:
                int tableFlag = wm_TableActivity.tableFlag;
                activity.finish();
                return;
        }
    }
}

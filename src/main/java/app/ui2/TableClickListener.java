/*
 * Handles two buttons of the table activity, chosen by action code. When tableReady is true, both
 * read the table's data through JavaScript by posting an ActionRunnable2 on the UI thread with an
 * ActionListener that wraps a TableRequest; code 0 uses request mode 1 and other codes use mode 0.
 * When the table is not ready, code 0 does nothing and other codes reload the table.
 */
package app.ui2;

import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import app.ui.ActionListener;
import app.ui.ActionRunnable2;

public final class TableClickListener implements View.OnClickListener {

    public final int action;
    public final wm_Tablet_TableActivity activity;

    public TableClickListener(wm_Tablet_TableActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                if (activity.tableReady) {
                    TableRequest request = new TableRequest(activity, 1);
                    ActionListener actionListener = new ActionListener(activity, request, 1);
                    // The expression yields the result of get_table_data() serialized as JSON with
                    // a 'TEXT:' prefix, and it is passed with code 17.
                    activity.runOnUiThread(new ActionRunnable2(activity, "'TEXT:' + JSON.stringify(get_table_data());",
                            actionListener, 17));
                }
                break;
            }
            default: {
                int statusCode = wm_Tablet_TableActivity.statusCode;
                if (!activity.tableReady) {
                    activity.reloadTable();
                } else {
                    TableRequest request = new TableRequest(activity, 0);
                    ActionListener actionListener = new ActionListener(activity, request, 1);
                    activity.runOnUiThread(new ActionRunnable2(activity, "'TEXT:' + JSON.stringify(get_table_data());",
                            actionListener, 17));
                }
                break;
            }
        }
    }
}

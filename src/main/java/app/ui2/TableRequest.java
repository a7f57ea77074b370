package app.ui2;

import androidx.core.util.Consumer;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

/**
 * Takes the table the page hands back through ActionListener: mode 0 when closing, mode 1 when
 * saving. A null table means the page could not be read: closing then goes ahead, saving does
 * nothing.
 */
public final class TableRequest implements Consumer<String> {
    private final wm_Tablet_TableActivity activity;
    private final int mode;

    public TableRequest(wm_Tablet_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(String tableJson) {
        switch (mode) {
            case 0:
                // An unchanged table closes at once; a changed one asks whether to keep editing.
                if (tableJson != null && activity.isChanged(tableJson)) {
                    activity.runOnUiThread(new TableRunnable(activity, 2));
                } else {
                    activity.runOnUiThread(new TableRunnable(activity, 0));
                }
                return;
            default:
                if (tableJson != null) {
                    activity.saveTable(tableJson);
                    activity.runOnUiThread(new TableRunnable(activity, 0));
                }
                return;
        }
    }
}

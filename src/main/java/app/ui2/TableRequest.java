package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

/**
 * Holds a table activity and a mode. It has no behaviour of its own.
 */
public final class TableRequest {
    private final wm_Tablet_TableActivity activity;
    private final int mode;

    public TableRequest(wm_Tablet_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}

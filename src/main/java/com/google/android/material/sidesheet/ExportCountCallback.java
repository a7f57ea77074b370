package com.google.android.material.sidesheet;

import app.sync.BooleanCallback;
import app.sync.SheetDatabase;
import app.sync.SyncManager;

/**
 * Result of reporting a number of image exports to the server.
 */
public final class ExportCountCallback implements BooleanCallback {
    public final int reportedCount;
    public final SyncManager state;

    public ExportCountCallback(int count, SyncManager state) {
        reportedCount = count;
        this.state = state;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            // A report carries no number, so the server counts one export: only that one is taken
            // off, the others stay for the next passes.
            int count = 0;
            try {
                count = Integer.parseInt(SheetDatabase.getInstance().getInfo("should_inc_export_times"));
            } catch (Exception e) {
            }
            SheetDatabase.getInstance().setInfo(String.valueOf(Math.max(0, count - 1)), "should_inc_export_times");
            state.wasOffline = true;
        }
        // Clearing stale (with wasOffline after a report) lets the next pass fetch the account with
        // the new export count.
        state.stale = false;
    }
}

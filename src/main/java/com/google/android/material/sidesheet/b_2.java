package com.google.android.material.sidesheet;

import app.sync.BooleanCallback;
import app.sync.SheetDatabase;
import app.sync.SyncManager;

/**
 * Result of reporting a number of image exports to the server.
 */
public final class b_2 implements BooleanCallback {
    public final int a;
    public final SyncManager b;

    public b_2(int count, SyncManager state) {
        a = count;
        b = state;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            // Only the reported exports are taken off; ones counted meanwhile stay for the next pass.
            int count = 0;
            try {
                count = Integer.parseInt(SheetDatabase.getInstance().getInfo("should_inc_export_times"));
            } catch (Exception e) {
            }
            SheetDatabase.getInstance().setInfo(String.valueOf(Math.max(0, count - a)), "should_inc_export_times");
            b.wasOffline = true;
        }
        // Clearing stale (with wasOffline after a report) lets the next pass fetch the account with
        // the new export count.
        b.stale = false;
    }
}

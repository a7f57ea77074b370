/*
 * Reports the result of a lock or lock-removal request in the main activity. It takes whether the
 * request succeeded, the affected items and whether to reset the sync time. On success the item
 * guids are persisted through GroupManager. On failure the last sync time may be reset, and then a
 * themed error dialog is shown. MainActivityCallbacks posts it to the "main" TaskRunner queue, so
 * the dialogs are built there.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import app.settings.DismissClickListener;
import app.sheet.GroupManager;
import app.sync.SyncManager;
import app.theme.ThemeManager;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;
import java.util.Objects;

import pro.renbevio.android.R;

public final class LockResultRunnable implements Runnable {
    public final int kind;
    public final boolean clearLockTime;
    public final ArrayList items;
    public final wm_Tablet_MainActivity activity;
    public final boolean unlocked;

    public LockResultRunnable(wm_Tablet_MainActivity activity, boolean unlocked, ArrayList items, boolean clearLockTime, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.unlocked = unlocked;
        this.items = items;
        this.clearLockTime = clearLockTime;
    }

    // kind 0 reports a failed lock; any other kind reports the result of removing a lock
    @Override
    public final void run() {
        int kind = this.kind;
        boolean clearLockTime = this.clearLockTime;
        ArrayList items = this.items;
        boolean unlocked = this.unlocked;
        Context context = this.activity;
        switch (kind) {
            case 0:
                int i = wm_Tablet_MainActivity.REQUEST_CODE;
                // A true unlocked flag counts as success. In kind 0, success only persists the
                // items and shows no dialog.
                if (unlocked) {
                    GroupManager.getInstance().persistGuids(items);
                    return;
                }
                // When clearLockTime is set, lastSyncTime is zeroed before the failure dialog is
                // built; the dialog appears either way.
                if (clearLockTime) {
                    SyncManager.getInstance().lastSyncTime = 0L;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
                builder.setMessage(context.getString(R.string.lock_failed));
                builder.setPositiveButton(context.getString(R.string.ok), new DismissClickListener(27));
                AlertDialog dialog = builder.create();
                // Each dialog gets a DialogButtonColorListener on show and a window background in
                // the default theme's surface color. requireNonNull throws before
                // setBackgroundDrawable if the dialog has no window.
                dialog.setOnShowListener(new DialogButtonColorListener(dialog, 7));
                Objects.requireNonNull(dialog.getWindow());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
                dialog.show();
                return;
            default:
                int i2 = wm_Tablet_MainActivity.REQUEST_CODE;
                // Unlike kind 0, a successful lock removal persists the items and also confirms
                // with a dialog.
                if (unlocked) {
                    GroupManager.getInstance().persistGuids(items);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
                    builder2.setMessage(context.getString(R.string.removelock_succ));
                    builder2.setPositiveButton(context.getString(R.string.ok), new DismissClickListener(29));
                    AlertDialog dialog2 = builder2.create();
                    dialog2.setOnShowListener(new DialogButtonColorListener(dialog2, 10));
                    Objects.requireNonNull(dialog2.getWindow());
                    dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
                    dialog2.show();
                    return;
                }
                if (clearLockTime) {
                    SyncManager.getInstance().lastSyncTime = 0L;
                }
                AlertDialog.Builder builder3 = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
                builder3.setMessage(context.getString(R.string.removelock_failed));
                // This failure dialog uses DialogOkListener for its button, while the other two
                // dialogs use DismissClickListener.
                builder3.setPositiveButton(context.getString(R.string.ok), new DialogOkListener(0));
                AlertDialog dialog3 = builder3.create();
                dialog3.setOnShowListener(new DialogButtonColorListener(dialog3, 11));
                Objects.requireNonNull(dialog3.getWindow());
                dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
                dialog3.show();
                return;
        }
    }
}

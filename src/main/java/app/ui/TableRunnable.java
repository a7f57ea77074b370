/*
 * Performs one UI step for wm_TableActivity, chosen by mode. Mode 0 shows the progress view. Mode
 * 1 shows a warning dialog whose buttons use the table_btn_keep and table_btn_discard labels; the
 * discard button is handled by a DialogClickListener2 in mode 4. Any other mode finishes the
 * activity.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.wm_TableActivity;

import pro.renbevio.android.R;

public final class TableRunnable implements Runnable {
    public final int mode;
    public final wm_TableActivity activity;

    public TableRunnable(wm_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void run() {
        int mode = this.mode;
        wm_TableActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Passing 0 to setVisibility is the same as View.VISIBLE.
                activity.progressView.setVisibility(0);
                return;
            case 1: {
                int tableFlag = wm_TableActivity.tableFlag;
                // The title is set to an empty string, so the table_save_warn message is the
                // dialog's only text apart from the two buttons.
                new AlertDialog.Builder(activity).setTitle("").setMessage(activity.getString(R.string.table_save_warn)).setNegativeButton(R.string.table_btn_keep, new DialogButtonClickListener(27)).setPositiveButton(R.string.table_btn_discard, new DialogClickListener2(4, activity)).show();
                return;
            }
            default: {
                int tableFlag = wm_TableActivity.tableFlag;
                activity.finish();
                return;
            }
        }
    }
}

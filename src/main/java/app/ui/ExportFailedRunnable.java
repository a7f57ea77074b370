/*
 * Finishes an export step on the sheets fragment, and it is meant to be posted to the main thread.
 * Action 0 reloads the sheet adapter. Any other action hides the loading view and shows a long
 * toast saying the export failed.
 */
package app.ui;

import android.widget.Toast;

import pro.renbevio.android.R;

public final class ExportFailedRunnable implements Runnable {
    public final int action;
    public final SheetsFragment fragment;

    public ExportFailedRunnable(SheetsFragment sheetsFragment, int i) {
        this.action = i;
        this.fragment = sheetsFragment;
    }

    @Override
    public final void run() {
        int i = this.action;
        SheetsFragment sheetsFragment = this.fragment;
        switch (i) {
            case 0:
                sheetsFragment.adapter.reload();
                return;
            default:
                sheetsFragment.loadingView.setVisibility(8);
                // requireContext throws IllegalStateException if the fragment has been detached by
                // the time this runs. Toast duration 1 is LENGTH_LONG.
                Toast.makeText(sheetsFragment.requireContext(), R.string.export_failed, 1).show();
                return;
        }
    }
}

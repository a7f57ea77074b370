/*
 * Captures an activity, a list and a mode at construction and does nothing until run, so the
 * upload can be deferred to whichever thread or queue runs it.
 */
package app.ui;

import app.identity.IdentityProvider;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

/**
 * Uploads the list as given through the main IdentityProvider. Mode 0 passes MainCallbackHandler mode
 * 1, and any other mode passes mode 7.
 */
public final class ListUpdateRunnable implements Runnable {
    public final int mode;
    public final wm_MainActivity activity;
    /**
     * Held by reference and not copied, so changes made to the list before run become part of the
     * upload.
     */
    public final ArrayList list;

    public ListUpdateRunnable(wm_MainActivity activity, ArrayList list, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        wm_MainActivity activity = this.activity;
        ArrayList list = this.list;
        switch (mode) {
            case 0:
                IdentityProvider.getMainProvider().uploadBatch(list, new MainCallbackHandler(activity, 1));
                break;
            default:
                IdentityProvider.getMainProvider().uploadBatch(list, new MainCallbackHandler(activity, 7));
                break;
        }
    }
}

/*
 * Runnable that updates SyncManager's pending attachment ids and queues follow-up work on the
 * attachments-upload executor. Mode 0 merges pending into manager.pendingIds and queues SyncTask2;
 * any other mode queues ActionRunnable2 with a snapshot of pendingIds and this set. Both use the
 * same executor name, so their work runs in submission order.
 */
package app.sync;

import java.util.HashSet;

import app.ui.ActionRunnable2;

public final class AttachmentUploadTask implements Runnable {
    public final int mode;
    public final SyncManager service;
    public final HashSet pending;


    public AttachmentUploadTask(SyncManager repo, HashSet queue, int mode) {
        super();
        this.mode = mode;
        this.service = repo;
        this.pending = queue;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                HashSet ids = this.pending;
                SyncManager manager = this.service;
                manager.pendingIds.addAll(ids);
                Runnable task = new SyncTask2(manager, 8);
                TaskRunner.execute("co.renbevio.android.apischeduler_attachments_upload", task);
                return;
            }
            default: {
                SyncManager manager = this.service;
                // A copy, so ids added to pendingIds after this point do not change what the
                // queued task receives.
                HashSet copy = new HashSet(manager.pendingIds);
                Runnable msgProc = new ActionRunnable2(manager, copy, this.pending, 7);
                TaskRunner.execute("co.renbevio.android.apischeduler_attachments_upload", msgProc);

                return;
            }
        }
    }
}

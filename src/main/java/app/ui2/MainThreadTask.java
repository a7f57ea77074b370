/*
 * Two-step runnable. Step 0 queues a step-1 copy of itself on TaskRunner's "main" queue, and step
 * 1 calls loadSheets on the owning GroupSelectorFragment. Posting step 0 therefore delays the load
 * by one pass through that queue.
 */
package app.ui2;

import app.sync.TaskRunner;

public final class MainThreadTask implements Runnable {
    public final GroupSelectorFragment owner;
    public final int step;

    public MainThreadTask(GroupSelectorFragment owner, int step) {
        this.step = step;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (step == 0) {
            TaskRunner.execute("main", new MainThreadTask(owner, 1));
        } else {
            owner.loadSheets();
        }
    }// end of run

}

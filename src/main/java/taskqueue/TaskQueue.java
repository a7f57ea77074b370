package taskqueue;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Iterator;

import tasks.QueuedTask;

/**
 * A pool of reusable resources. Those idle longer than keepAliveNanos, or beyond maxIdle of
 * them, are closed by the cleanup loop (app.webview.DeferredAction kind 8), which runs while
 * cleanupRunning is set. Every field is guarded by this object's lock.
 */
public final class TaskQueue {
    public final ArrayDeque<QueuedTask> tasks = new ArrayDeque<>();
    public final int maxIdle;
    public final long keepAliveNanos;
    public boolean cleanupRunning;

    public TaskQueue(int maxIdle, long keepAliveNanos) {
        this.maxIdle = maxIdle;
        this.keepAliveNanos = keepAliveNanos;
    }

    /**
     * Counts the users still holding task, dropping references whose user is gone. When that
     * leaves none, the task counts as idle for the whole keep-alive time, so the next pass closes
     * it.
     */
    public final int activeCount(QueuedTask task, long now) {
        Iterator it = task.users.iterator();
        boolean dropped = false;
        while (it.hasNext()) {
            if (((Reference) it.next()).get() == null) {
                it.remove();
                dropped = true;
            }
        }
        if (dropped && task.users.isEmpty()) {
            task.idleSinceNanos = now - this.keepAliveNanos;
        }
        return task.users.size();
    }
}

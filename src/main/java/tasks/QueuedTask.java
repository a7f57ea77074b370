package tasks;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * A pooled resource with the weak references of those using it; idle since idleSinceNanos once
 * no user is left.
 */
public final class QueuedTask {
    public final Closeable resource;
    public final ArrayList users = new ArrayList();
    public long idleSinceNanos = System.nanoTime();

    public QueuedTask(Closeable resource) {
        this.resource = resource;
    }
}

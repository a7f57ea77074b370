package resources;

import java.io.Closeable;

/**
 * Closes pooled resources without letting a failed close reach the caller.
 */
public final class ResourceCloser {
    /**
     * A null resource is ignored. Runtime exceptions still propagate; any other failure while
     * closing is dropped.
     */
    public static void closeQuietly(Closeable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}

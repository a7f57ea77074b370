/*
 * Runs execute() under a thread name that is formatted once at construction with Locale.US, then
 * restores the previous name.
 */
package threads;

import java.util.Locale;

/**
 * Runnable implementation which always sets its thread name.
 */
public abstract class NamedRunnable implements Runnable {

    public final String threadName;

    public NamedRunnable(final String format, final Object... args) {
        // Reading the field initializes Constants
        final byte[] bytes = Constants.BYTES;
        threadName = String.format(Locale.US, format, args);
    }

    @Override
    public final void run() {
        final String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            execute();

        } finally {
            // This is in finally so that a pooled thread gets its old name back even when execute
            // throws.
            Thread.currentThread().setName(oldName);
        }
    }

    public abstract void execute();

}

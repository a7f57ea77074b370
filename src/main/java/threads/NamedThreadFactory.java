package threads;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory which creates threads with given name and the daemon flag
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final String threadName;
    public final boolean daemon;

    public NamedThreadFactory(final String threadName, final boolean daemon) {
        this.threadName = threadName;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        // Every thread from this factory gets the same name. The daemon flag is set before the
        // thread is returned unstarted.
        final Thread result = new Thread(runnable, threadName);
        result.setDaemon(daemon);
        return result;
    }

}

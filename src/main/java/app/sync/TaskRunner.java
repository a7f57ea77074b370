/*
 * Runs tasks on a new thread, on the main looper, or on a single-thread executor created lazily
 * for each queue name.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;

import co.renbevio.android.wm_Application;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskRunner {
    public static final HashMap executors = new HashMap();
    public static final Handler mainHandler = new Handler(wm_Application.instance.getMainLooper());

    /**
     * A null name starts a new thread on every call, and main posts to the main looper. Any other
     * name reuses its executor, so tasks with the same name run one at a time in submission order.
     * Executors are never shut down. The method is synchronized, so a name never gets two
     * executors.
     */
    public static synchronized void execute(String s, Runnable r) {
        if (s == null) {
            new Thread(r).start();
        } else {
            if ("main".equals(s)) {
                mainHandler.post(r);
            } else {
                HashMap map = executors;
                Object obj = map.get(s);
                Executor executor = (ExecutorService) obj;
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                    map.put(s, executor);
                }
                executor.execute(r);
            }
        }
    }

    /**
     * Runs r inline when already on the main thread, and otherwise posts it.
     */
    public static synchronized void runOnMain(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}

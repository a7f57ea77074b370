package androidx.browser.customtabs;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task through the given handler's thread.
 */
public final class HandlerPostExecutor implements Executor {
    public final Handler a;

    public HandlerPostExecutor(Handler handler) {
        a = handler;
    }

    @Override
    public void execute(Runnable runnable) {
        a.post(runnable);
    }
}

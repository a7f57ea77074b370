package androidx.browser.customtabs;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task through the given handler's thread.
 */
public final class HandlerPostExecutor implements Executor {
    public final Handler handler;

    public HandlerPostExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}

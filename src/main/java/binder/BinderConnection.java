package binder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands over the binder of a bound identifier service. kind tells which service it was made for
 * (0 Huawei, 1 Samsung).
 */
public final class BinderConnection implements ServiceConnection {
    public final int kind;
    public final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

    public BinderConnection(int kind) {
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first binder is kept; a reconnect finds the queue full and is dropped.
        binders.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Waits until the service has connected, so it must not run on the main thread, which
     * delivers the connection.
     */
    public IBinder getBinder() throws InterruptedException {
        return binders.take();
    }
}

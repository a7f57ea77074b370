package netcache;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.Callable;

/**
 * Makes the system call a CachedCall entry holds. Kind 1 reads the active network's NetworkInfo.
 */
public final class CallLoader implements Callable<Object> {
    public final Context context;
    public final int kind;

    public CallLoader(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Returns null for a null context or an unknown kind.
     */
    @Override
    public Object call() {
        if (context == null) {
            return null;
        }
        switch (kind) {
            case 1: {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                return manager == null ? null : manager.getActiveNetworkInfo();
            }
            default:
                return null;
        }
    }
}

package deviceinfo;

import android.content.Context;

/**
 * The one per-process holder of the device-info text. DeviceInfoHelper creates it under
 * instanceLock and reads cachedValue or, while that is null, loadValue under this object's lock.
 */
public final class DeviceInfoCache {
    public static volatile DeviceInfoCache instance;
    public static final Object instanceLock = new Object();

    public final Context context;
    public String cachedValue;

    public DeviceInfoCache(Context context) {
        // The application context, so a short-lived Context passed in is not retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Runs once, right after the instance is made. Nothing is read ahead of the first loadValue.
     */
    public void initialize() {
    }

    /**
     * No device-info record is kept on this device, so nothing is found: the result is null and
     * cachedValue stays null.
     */
    public String loadValue() {
        return cachedValue;
    }
}

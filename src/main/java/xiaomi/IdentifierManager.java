package xiaomi;

import java.lang.reflect.Method;

/**
 * The Xiaomi identifier provider, found by reflection once per process. Each field stays null when
 * the device has no such provider.
 */
public final class IdentifierManager {
    public static Class<?> idProviderClass;
    public static Object idProvider;
    public static Method getOaidMethod;

    static {
        try {
            Class<?> cls = Class.forName("com.android.id.impl.IdProviderImpl");
            idProviderClass = cls;
            idProvider = cls.newInstance();
            getOaidMethod = cls.getMethod("getOAID", android.content.Context.class);
        } catch (Exception ignored) {
        }
    }
}

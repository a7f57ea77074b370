package util;

import app.sync.DisplayUtils;

/**
 * dp conversion and the default export name for the tablet settings and export screens.
 */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int toPx(float dp, boolean round) {
        return DisplayUtils.dpToPx(dp, round);
    }

    public static String defaultFileName() {
        return DisplayUtils.defaultFileName();
    }
}

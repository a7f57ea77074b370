package app.sync;

import java.io.File;

/**
 * The helpers the span, diagram, parser and export code call under these names; each one is the
 * DisplayUtils helper of the same job.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int dpToPx(float dp, boolean round) {
        return DisplayUtils.dpToPx(dp, round);
    }

    public static boolean isTablet() {
        return DisplayUtils.isTablet();
    }

    public static int measureWidth(CharSequence text) {
        return DisplayUtils.measureWidth(text);
    }

    public static int measureHeight(CharSequence text) {
        return DisplayUtils.measureHeight(text);
    }

    /**
     * Decodes a field of the "![lnk:text?url?title]" markup.
     */
    public static String decodeText(String text) {
        return DisplayUtils.unescape(text);
    }

    public static String generateId() {
        return DisplayUtils.generateId();
    }

    /**
     * File name used when an export or image has no name of its own.
     */
    public static String generateFileName() {
        return DisplayUtils.defaultFileName();
    }

    /**
     * A fresh folder name for unpacking into the cache.
     */
    public static String tempDirName() {
        return DisplayUtils.generateId();
    }

    public static String md5(String text) {
        return DisplayUtils.md5(text);
    }

    public static boolean unzip(File zip, File dir, String password) {
        return DisplayUtils.unzip(zip, dir, password);
    }

    /**
     * The online pay page; callers append the query.
     */
    public static String getSubscribeUrl() {
        return DisplayUtils.getPayPageBaseUrl();
    }
}

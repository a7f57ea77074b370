package util;

/**
 * Number text for lang.UnsignedLong.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * value read as unsigned, in the given radix: unsignedToString(10, -1) gives
     * "18446744073709551615".
     */
    public static String unsignedToString(int radix, long value) {
        return Long.toUnsignedString(value, radix);
    }
}

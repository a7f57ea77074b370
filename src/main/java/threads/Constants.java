package threads;

/**
 * Shared constants for the thread helpers.
 */
public final class Constants {
    public static final byte[] BYTES = new byte[0];
}

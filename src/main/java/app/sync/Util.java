package app.sync;

/**
 * Helpers of the database setup.
 */
public final class Util {
    private Util() {
    }

    /**
     * The database key and file name are kept in resources as they are used; this hands the
     * stored value back unchanged.
     */
    public static String decode(String value) {
        return value;
    }
}

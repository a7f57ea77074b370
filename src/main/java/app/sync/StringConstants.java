package app.sync;

/**
 * String constants shared by the editor.
 */
public final class StringConstants {
    /** The text a missing value falls back to: empty. */
    public static final String DEFAULT_TEXT = "";

    private StringConstants() {
    }
}

package app.paysdk;

/**
 * Holds the app's one LocalWebPayManager.
 */
public final class LocalWebPayHolder {
    public static final LocalWebPayManager instance = new LocalWebPayManager();
}

package lang;

/**
 * Marks a lazy value that has not been computed yet; compared by reference.
 */
public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();
}

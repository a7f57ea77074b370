package lang;

/**
 * A value that is computed at most once and then kept.
 */
public interface Lazy {
    Object getValue();
}

/*
 * Error type carrying only a message, with no cause or extra state.
 */
package lang;

public final class LazyError extends Error {
    public LazyError(String message) {
        super(message);
    }
}

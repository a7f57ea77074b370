package flow;

/**
 * A {@link CollectableFlow} that exposes a value.
 */
public interface ValueFlow extends CollectableFlow {
    /**
     * Current value, read without a Continuation.
     */
    Object getValue();
}

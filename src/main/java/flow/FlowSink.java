package flow;

/**
 * A {@link CollectableFlow} that is also a {@link FlowCollector}.
 *
 * <p>{@link MutableValueFlow} is a FlowSink that also exposes a value.
 */
public interface FlowSink extends CollectableFlow, FlowCollector {

    /**
     * Adds offer, which takes a value without a Continuation and reports a boolean.
     */
    boolean offer(Object value);

}

package flow;

/**
 * A {@link ValueFlow} that is also a {@link FlowSink}.
 */
public interface MutableValueFlow extends ValueFlow, FlowSink {
}

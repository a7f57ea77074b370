/*
 * Exposes a MutableValueFlow through the ValueFlow type only: collect and getValue forward to the
 * delegate, and the wrapper's own type has no offer or emit. fuse routes to FlowSupport.fuseImpl
 * with the wrapper itself.
 */
package flow;

import channel.BufferOptions;
import shared.Fusible;
import coroutines.Continuation;
import coroutines.CoroutineContext;

public final class ValueFlowWrapper implements ValueFlow, Flow, Fusible {

    public final ValueFlow delegate;

    public ValueFlowWrapper(MutableValueFlow valueFlow) {
        this.delegate = valueFlow;
    }

    @Override
    public final Flow fuse(CoroutineContext context, BufferOptions options) {
        return FlowSupport.fuseImpl(this, context, options);
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        return this.delegate.collect(flowCollector, continuation);
    }

    @Override
    public final Object getValue() {
        return this.delegate.getValue();
    }

}

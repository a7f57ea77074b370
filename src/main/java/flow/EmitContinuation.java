/*
 * Resumption record for FlowEmitter.emit: it stores the resumed value and calls emit again on the
 * same emitter, passing itself.
 */
package flow;

import coroutines.Continuation;
import continuations.ContinuationImpl;

public final class EmitContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final FlowEmitter emitter;

    public EmitContinuation(FlowEmitter emitter, Continuation continuation) {
        super(continuation);
        this.emitter = emitter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit; the lower bits of label are kept.
        this.label |= Integer.MIN_VALUE;
        return this.emitter.emit(null, this);
    }
}

/*
 * Resumption record for ReceiveSlot.collect. Unlike the other records, it stores the resumed value
 * in value rather than result. invokeSuspend ignores what collect returns and always reports
 * COROUTINE_SUSPENDED.
 */
package flow;

import runtime.Cell;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import continuations.ContinuationImpl;

public final class ReceiveContinuation extends ContinuationImpl {
    public ReceiveSlot current;
    public FlowCollector collector;
    public Cell cell;
    public Object result;
    public int label;
    public ReceiveSelector selector;
    public Object value;
    public final ReceiveSlot slot;

    public ReceiveContinuation(ReceiveSlot receiveSlot, Continuation continuation) {
        super(continuation);
        this.slot = receiveSlot;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.label |= Integer.MIN_VALUE;
        this.slot.collect(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

}

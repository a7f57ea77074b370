/*
 * Resumption record for the static ChannelSlots.await. On resume it saves the value, sets the sign
 * bit of label and re-enters await with the captured slots and itself. The value await returns is
 * discarded, and the caller is always told COROUTINE_SUSPENDED.
 */
package flow;

import runtime.Cell;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import continuations.ContinuationImpl;

public final class SlotsContinuation extends ContinuationImpl {

    public FlowCollector collector;
    public Cell cell;
    public Object result;
    public int label;
    public WaiterSelector selector;
    public ChannelSlots currentSlots;
    public final ChannelSlots slots;

    public SlotsContinuation(ChannelSlots channelSlots, Continuation continuation) {
        super(continuation);
        this.slots = channelSlots;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        ChannelSlots.await(this.slots, null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}

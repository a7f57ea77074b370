/*
 * Holds the suspended state of a FlowSupport.doCollect call and re-enters doCollect with itself
 * when resumed.
 */
package flow;

import channel.Buffer;
import channel.Record;
import coroutines.Continuation;
import continuations.ContinuationImpl;

public final class CollectContinuation extends ContinuationImpl {
    public FlowCollector collector;
    public Record record;
    public Buffer buffer;
    public Object result;
    public int label;
    public boolean flag;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label, keeping its lower bits, before re-entering.
        this.label |= Integer.MIN_VALUE;
        return FlowSupport.doCollect(null, null, false, this);
    }

    public CollectContinuation(Continuation continuation) {
        super(continuation);
    }

}

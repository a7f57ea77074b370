/*
 * Resumption record for FlowOperator.apply. On resume it saves the value, sets the sign bit of
 * label and calls apply again with a null first argument and itself.
 */
package flow;

import channel.Parameter;
import continuations.ContinuationImpl;

public final class OperatorContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public Parameter parameter;
    public final FlowOperator operator;

    public OperatorContinuation(FlowOperator flowSlotOperator, ContinuationImpl continuation) {
        super(continuation);
        this.operator = flowSlotOperator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.operator.apply(null, this);
    }

}

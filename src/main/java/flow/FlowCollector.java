/*
 * Contract for a receiver that takes one value per emit call.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
    Object emit(Object value, Continuation continuation);
}

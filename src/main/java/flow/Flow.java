/*
 * Contract for a source whose collect pushes values into a FlowCollector.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface Flow {
    Object collect(FlowCollector flowCollector, Continuation continuation);
}

/*
 * Single-owner claim flag: tryClaim moves state from null to FlowSupport.CLOSED, and completeClaim
 * sets it back to null and hands back no continuations.
 */
package flow;

import java.util.concurrent.atomic.AtomicReference;
import shared.Node;
import shared.NoContinuations;
import shared.Selector;
import coroutines.Continuation;

public final class ReceiveSelector extends Selector {
    public final AtomicReference state;

    public ReceiveSelector() {
        AtomicReference atomicReference = new AtomicReference(null);
        this.state = atomicReference;
    }

    @Override
    public final boolean tryClaim(Node node) {
        AtomicReference atomicReference = this.state;
        Object obj = atomicReference.get();
        // A plain read comes first, so an already-claimed selector fails without attempting the
        // compare-and-set.
        if (obj != null) {
            return false;
        }
        return atomicReference.compareAndSet(null, FlowSupport.CLOSED);
    }

    @Override
    public final Continuation[] completeClaim(Node node) {
        this.state.set(null);
        return NoContinuations.INSTANCE;
    }

}

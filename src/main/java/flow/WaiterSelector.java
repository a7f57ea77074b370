/*
 * Claims a position in ChannelSlots and later releases it, returning that position's
 * continuations.
 */
package flow;

import runtime.Link;
import shared.Node;
import shared.Selector;
import coroutines.Continuation;

public final class WaiterSelector extends Selector {
    public long index;
    public Link link;

    @Override
    public final boolean tryClaim(Node node) {
        ChannelSlots channelSlots = (ChannelSlots) node;
        // Only a negative index can claim. For example, head 7 with minIndex 9 gives minIndex 7
        // and index 7; later claims fail until completeClaim resets index to -1.
        if (this.index < 0) {
            long tail = channelSlots.head;
            if (tail < channelSlots.minIndex) {
                channelSlots.minIndex = tail;
            }
            this.index = tail;
            return true;
        }
        return false;
    }

    @Override
    public final Continuation[] completeClaim(Node node) {
        long value = this.index;
        this.index = -1;
        this.link = null;
        return ((ChannelSlots) node).takeContinuations(value);
    }
}

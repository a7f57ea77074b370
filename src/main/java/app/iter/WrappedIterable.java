package app.iter;

import java.util.Iterator;

import app.support.SequenceSupport;
import kotlin.jvm.functions.Function2;
import text.LineIterator;

/**
 * Adapts a source object into an IterableSource. {@code kind} selects how it is iterated:
 * 0 builds an iterator from a block, 1 returns the wrapped Iterator itself, 2 wraps a String
 * in a LineIterator, anything else calls the wrapped Iterable's iterator().
 */
public final class WrappedIterable implements IterableSource {

    public WrappedIterable(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        switch (this.kind) {
            case 2: {
                var text = (String) this.source;
                return new LineIterator(text);
            }
            case 0: {
                var block = (Function2) this.source;
                return SequenceSupport.iteratorFrom(block);
            }
            case 1: {
                // The wrapped iterator itself is returned, so every iterator() call shares one
                // position and the source is traversed once.
                var iterator = (Iterator<? extends Object>) this.source;
                return iterator;
            }
            default: {
                // A source of the wrong type fails with ClassCastException here, not at
                // construction.
                var iterable = (Iterable<? extends Object>) this.source;
                return iterable.iterator();
            }
        }
    }

    public final int kind;
    public final Object source;

}

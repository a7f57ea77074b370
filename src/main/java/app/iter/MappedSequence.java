package app.iter;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

/**
 * The elements of source, each passed through function as it is read.
 */
public final class MappedSequence implements IterableSource {
    public final IterableSource source;
    public final Function1 function;

    public MappedSequence(IterableSource source, Function1 function) {
        this.source = source;
        this.function = function;
    }

    @Override
    public Iterator iterator() {
        return new MappingIterator(this);
    }
}

package app.iter;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

/**
 * The elements of source that predicate rejects. source must be a MappedSequence, which
 * TransformIterator reads through a MappingIterator.
 */
public final class FilteredSequence implements IterableSource {
    public final IterableSource source;
    public final Function1 predicate;

    public FilteredSequence(IterableSource source, Function1 predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new TransformIterator(this);
    }
}

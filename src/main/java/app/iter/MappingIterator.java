/*
 * Lazily applies a MappedSequence's function to each source element as it is pulled. The source
 * iterator is opened once in the constructor, hasNext delegates to it, and remove always throws.
 */
package app.iter;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class MappingIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    public final MappedSequence sequence;

    public MappingIterator(MappedSequence sequence) {
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public Object next() {
        // Each call consumes exactly one source element, so calling past the end fails inside the
        // source iterator.
        return this.sequence.function.invoke(this.iterator.next());
    }

    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

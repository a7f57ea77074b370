package app.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class TransformIterator implements Iterator, KMappedMarker {
    /**
     * -1 means not yet computed, 1 means nextItem holds the next result, and 0 means finished.
     * Only next() resets it to -1.
     */
    public int state;
    public Object nextItem;
    public final Iterator iterator;
    public final IterableSource sequence;

    /**
     * Mode 1 yields source elements while the function returns true and stops at the first
     * rejected one.
     */
    public TransformIterator(MappedSequence sequence) {
        this.mode = 1; // selects the MappedSequence path
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
        this.state = -1;
    }

    public void advanceToMatch() {
        // Takes the next inner element only if the function accepts it and stores it in
        // nextItem with state 1. If it is rejected, or the end is reached, state becomes 0.
        var innerIterator = this.iterator;
        if (!innerIterator.hasNext()) {
            this.state = 0;
            return;
        }
        var candidate = innerIterator.next();
        var seq = (MappedSequence) this.sequence;
        if (!((Boolean) seq.function.invoke(candidate)).booleanValue()) {
            // State 0 is never reset, so elements after the first rejected one are never examined.
            this.state = 0;
        } else {
            this.state = 1;
            this.nextItem = candidate;
        }
    }

    public void advanceUntilFalse() {
        // Walks the inner iterator forward, skipping elements the predicate accepts.
        // The next element the predicate rejects becomes the next result.
        // State flips to 1 (found) or 0 (exhausted without finding one).
        var predicate = (Function1) ((FilteredSequence) this.sequence).predicate;
        var inner = this.iterator;
        while (true) {
            if (!inner.hasNext()) {
                this.state = 0;
                return;
            }
            var candidate = inner.next();
            if (((Boolean) predicate.invoke(candidate)).booleanValue()) {
                // predicate true — skip this element
                continue;
            }
            this.nextItem = candidate;
            this.state = 1;
            return;
        }
    }

    @Override
    public boolean hasNext() {
        switch (this.mode) {
            case 0: {
                // Repeated hasNext calls do not advance, because state stays 1 until next()
                // consumes the item.
                if (this.state == -1) this.advanceUntilFalse();
                return this.state == 1;
            }
            default: {
                if (this.state == -1) this.advanceToMatch();
                return this.state == 1;
            }
        }
    }

    @Override
    public Object next() {
        switch (this.mode) {
            case 0: {
                if (this.state == -1) this.advanceUntilFalse();
                if (this.state == 0) throw new NoSuchElementException();
                var result = this.nextItem;
                // Clearing nextItem drops the reference to the returned element. State -1 makes
                // the following call advance again.
                this.nextItem = null;
                this.state = -1;
                return result;
            }
            default: {
                if (this.state == -1) this.advanceToMatch();
                if (this.state == 0) throw new NoSuchElementException();
                var result = this.nextItem;
                this.nextItem = null;
                this.state = -1;
                return result;
            }
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final int mode;

    /**
     * The filter's source must be a MappedSequence or the cast throws. The predicate sees each
     * element after mapping.
     */
    public TransformIterator(FilteredSequence filteredSequence) {
        this.mode = 0; // selects the FilteredSequence path
        this.sequence = filteredSequence;
        var mappedSequence = (MappedSequence) filteredSequence.source;
        this.iterator = new MappingIterator(mappedSequence);
        this.state = -1;
    }

}

package app.support;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequencesKt;

/**
 * Common supertype for the sequence helpers, with the builder that turns a suspending block into
 * an iterator.
 */
public abstract class SequenceSupport {
    /**
     * The block runs lazily: each hasNext/next resumes it up to its next yield.
     */
    public static Iterator iteratorFrom(Function2 block) {
        return SequencesKt.iterator(block);
    }
}

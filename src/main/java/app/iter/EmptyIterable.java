/*
 * An IterableSource with no elements, offered through a shared static instance, whose iterator
 * always comes from Collections.emptyIterator.
 */
package app.iter;

import java.util.Collections;
import java.util.Iterator;

/**
 * IterableSource that yields no elements.
 */
public final class EmptyIterable implements IterableSource {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    @Override
    public Iterator iterator() {
        return Collections.emptyIterator();
    }

}

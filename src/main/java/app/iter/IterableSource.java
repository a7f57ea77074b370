/*
 * Minimal contract for sources that supply a raw, untyped Iterator on demand.
 */
package app.iter;

import java.util.Iterator;

public interface IterableSource {
    Iterator iterator();
}

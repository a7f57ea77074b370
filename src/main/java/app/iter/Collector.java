/*
 * Abstract hook: subclasses implement collect to handle each value with a Sink.
 */
package app.iter;

import app.pipeline.Sink;

public abstract class Collector {
    public abstract void collect(Object value, Sink sink);
}

package app.pipeline;

/**
 * Where a Collector's values go. Declares nothing; each sink's own type says how it takes them.
 */
public interface Sink {
}

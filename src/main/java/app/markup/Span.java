package app.markup;

/**
 * One piece of parsed inline markup that a SpanAppender receives.
 */
public interface Span {
    /**
     * The visible text of this piece.
     */
    String text();
}

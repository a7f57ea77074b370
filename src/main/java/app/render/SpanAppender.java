package app.render;

import app.markup.Span;

/**
 * Receives the parsed inline spans in order; index is the span's position among them.
 */
public interface SpanAppender {
    void appendSpan(Span span, int index);
}

/*
 * SpanSink that adds a copy of each emitted span to the list given at construction, so later edits
 * to the original span leave the stored copy unchanged; the hidden argument is ignored.
 */
package markdown;

import java.util.ArrayList;

import app.util.BoolRef;

public final class SpanCollector implements SpanSink {
	public final ArrayList spans;

    @Override
    public void emit(TextSpan span, BoolRef hidden) {
        TextSpan clone = new TextSpan(span);
        spans.add(clone);
    }

	public SpanCollector(ArrayList spans) {
        this.spans = spans;
    }
}

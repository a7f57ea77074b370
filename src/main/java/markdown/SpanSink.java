/*
 * Receiver for spans, each one passed with a BoolRef hidden flag.
 */
package markdown;

import app.util.BoolRef;

public interface SpanSink {
	void emit(TextSpan span, BoolRef hidden);
}

/*
 * Kotlin Function subtype whose three-argument method is named apply rather than invoke.
 */
package app.callback;

import kotlin.Function;

public interface TernaryCallback extends Function {
	Object apply(Object first, Object second, Object third);
}

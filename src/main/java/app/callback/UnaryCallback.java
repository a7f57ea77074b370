/*
 * Kotlin Function subtype whose invoke takes one Object and returns Object.
 */
package app.callback;

import kotlin.Function;

public interface UnaryCallback extends Function {
	Object invoke(Object value);
}

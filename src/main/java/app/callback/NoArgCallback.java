/*
 * Kotlin Function subtype whose single invoke takes no arguments and returns Object.
 */
package app.callback;

import kotlin.Function;

public interface NoArgCallback extends Function {
	Object invoke();
}

/*
 * Kotlin Function subtype whose invoke takes four Object arguments and returns Object.
 */
package app.callback;

import kotlin.Function;

public interface QuaternaryCallback extends Function {
	Object invoke(Object first, Object second, Object third, Object fourth);
}

/*
 * Marker interface extending Kotlin's Function that adds no methods of its own.
 */
package app.callback;

import kotlin.Function;

public interface MarkerCallbackE extends Function {
}

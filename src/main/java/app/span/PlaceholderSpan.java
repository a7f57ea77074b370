/*
 * A named zero-width span that draws nothing, inheriting both behaviours unchanged.
 */
package app.span;

public final class PlaceholderSpan extends EmptyReplacementSpan {
}

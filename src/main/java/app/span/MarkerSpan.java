package app.span;

/**
 * Marks the markup characters of a span whose type ends in "flag" (list numbers, emphasis and
 * heading markers...). It draws nothing; the editor finds marker ranges through it.
 */
public final class MarkerSpan {
}

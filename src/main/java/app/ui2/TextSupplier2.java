/*
 * A single-method interface that returns a String when asked.
 */
package app.ui2;

public interface TextSupplier2 {
    String get();
}

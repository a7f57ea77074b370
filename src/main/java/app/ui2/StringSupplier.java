/*
 * Single-method interface that supplies a string on demand, usable as a lambda target.
 */
package app.ui2;

public interface StringSupplier {
    String get();
}

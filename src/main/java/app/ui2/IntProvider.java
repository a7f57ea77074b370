/*
 * Callback type that yields an int each time getValue is called.
 */
package app.ui2;

public interface IntProvider {
    int getValue();
}

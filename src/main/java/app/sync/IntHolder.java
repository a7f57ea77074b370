/*
 * Mutable int box that lets readImageSize return width and height through its arguments.
 */
package app.sync;

public final class IntHolder {
    public int value = 0;

    public IntHolder(int i) {
        value = i;
    }

    public IntHolder() { }
}

/*
 * Callback told a flags value and an enabled state when a state changes.
 */
package app.sync;

public interface StateListener {
    void onStateChanged(int flags, boolean enabled);
}

package app.callback;

import u1.Callback;

/**
 * Declares nothing of its own; only a distinct Callback subtype.
 */
public interface MarkerCallbackC extends Callback {
}

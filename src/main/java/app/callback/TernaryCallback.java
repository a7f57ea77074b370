package app.callback;

import u1.Callback;

public interface TernaryCallback extends Callback {
	/**
	 * Its method is named apply, unlike invoke in the sibling callbacks.
	 */
	Object apply(Object first, Object second, Object third);
}

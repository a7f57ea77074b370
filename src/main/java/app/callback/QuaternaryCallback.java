package app.callback;

import u1.Callback;

public interface QuaternaryCallback extends Callback {
	/**
	 * Four untyped arguments and an untyped result; callers must cast each.
	 */
	Object invoke(Object first, Object second, Object third, Object fourth);
}

package app.callback;

import u1.Callback;

public interface UnaryCallback extends Callback {
	/**
	 * One untyped argument and an untyped result; callers must cast both.
	 */
	Object invoke(Object value);
}

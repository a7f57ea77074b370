package app.callback;

import u1.Callback;

/**
 * Callback taking no arguments and returning an untyped result.
 */
public interface NoArgCallback extends Callback {
	Object invoke();
}

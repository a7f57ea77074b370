/*
 * Immutable holder that keeps one wm_Application reference in a public final field.
 */
package app.holder;

import co.renbevio.android.wm_Application;

public final class ApplicationHolder {
	public final wm_Application app;

	public ApplicationHolder(wm_Application app) {
		this.app = app;
	}
}

/*
 * A Runnable that acts on a wm_EmailBindActivity: mode 0 shows the keyboard for the email input
 * layout, and any other mode re-enables the get-code button.
 */
package app.ui;

import co.renbevio.android.activities.wm_EmailBindActivity;

public final class ViewActionRunnable implements Runnable {
	public final int mode;
       public final wm_EmailBindActivity target;

       public ViewActionRunnable(wm_EmailBindActivity target, int mode) {
               this.mode = mode;
               this.target = target;
       }

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				target.show_keyboard(target.emailInputLayout);
				break;
			}
			default:
				target.getCodeButton.setEnabled(true);
				break;
		}
	}
}

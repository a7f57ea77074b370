/*
 * UI-thread step for the holder's loading dialog. Mode 0 shows it, creating it once as
 * non-cancelable, and schedules message 1 so LoadingHandler dismisses it after ten seconds. Any
 * other mode dismisses a showing dialog and cancels that pending message. Errors from show or
 * dismiss are logged, not thrown.
 */
package app.webview;

import app.io.FileCopier;

public final class ProgressDialogRunner implements Runnable {
	public final int mode;

	public final DialogHolder holder;

	public ProgressDialogRunner(DialogHolder dialogHolder, int i) {
		mode = i;
		this.holder = dialogHolder;
	}

	public final void run() {
		switch (this.mode) {
			case 0 -> {
                if (this.holder.dialog == null) {
                    this.holder.dialog = new LoadingDialog(this.holder, this.holder.activity);
                    this.holder.dialog.setCancelable(false);
                }

                try {
                    // Only a dialog that was not already showing arms the timeout, so repeated
                    // show requests don't stack timeout messages.
                    if (!this.holder.dialog.isShowing()) {
                        this.holder.dialog.show();
                        // Message 1 dismisses the dialog after a 10 second timeout
                        this.holder.handler.sendEmptyMessageDelayed(1, 10000L);
                    }
                } catch (Exception exception) {
                    FileCopier.logError(exception);
                }
            }
			default -> {
                if (this.holder.dialog != null && this.holder.dialog.isShowing()) {
                    try {
                        // Cancelling the pending timeout first stops it from posting another
                        // dismiss step later.
                        this.holder.handler.removeMessages(1);
                        this.holder.dialog.dismiss();
                    } catch (Exception exception) {
                        FileCopier.logError(exception);
                    }
                }
            }
		}

	}
}

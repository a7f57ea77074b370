/*
 * Runs one deferred UI step on the forgot-password screen, chosen by kind. Kind 0 re-enables the
 * get-code button, kind 1 raises the keyboard on the code field, and any other value raises it on
 * the password field.
 */
package app.ui;

import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class PasswordFocusTask implements Runnable {
        public final int kind;
        public final wm_PasswordForgotActivity activity;
        public PasswordFocusTask(wm_PasswordForgotActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0:
                activity.getCodeButton.setEnabled(true);
                break;
                case 1:
                activity.show_keyboard(activity.codeField);
                break;
                default:
                activity.show_keyboard(activity.passwordField);
                break;
            }
        }
}

/*
 * Makes a link in a TextView act according to kind and the screen object held in target. On the
 * password edit screen it opens the forgot-password screen. On the lock password screen or
 * fragment it opens a dialog offering to log in to reset the folder password. Each branch then
 * makes the tapped view's highlight transparent, so the link shows no tint after the tap.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.settings.ChangePasswordClickListener;
import app.settings.DismissClickListener;
import app.sync.AccountManager;
import app.theme.ThemeManager;
import app.ui2.DialogCloseListener;
import app.ui2.LockPasswordFragment;
import app.ui2.ResetPasswordClickListener;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

import java.util.Objects;

import pro.renbevio.android.R;

public final class LinkSpan2 extends ClickableSpan {
    public final int kind;
    public final Object target;

    public LinkSpan2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(@NonNull View widget) {

        Bundle args;
        AlertDialog alertDialog;
        Window window;


        switch (kind) {
        case 0: {
        wm_PasswordEditActivity PasswordEditActivity = (wm_PasswordEditActivity) target;
        String email = AccountManager.getInstance().email;
        // A missing account email becomes an empty string, so the extras always carry one.
        if(null== email) {
            email ="";
        }
        //build bundle for intent
        args = new Bundle();
        args.putString("email", email);
        args.putBoolean("login", false);

        // Starts the forgot-password screen for a result with request code 700, passing the email
        // and login set to false.
        PasswordEditActivity.launchActivityWithExtras(PasswordEditActivity, wm_PasswordForgotActivity.class, args, 700);
        ((TextView) widget).setHighlightColor(PasswordEditActivity.getResources()
                .getColor(android.R.color.transparent, null));
        break;
}

        case 1:

            wm_ChangeLockPasswordActivity ChangeLockPasswordActivity = (wm_ChangeLockPasswordActivity) target;
            // The positive button goes to ChangePasswordClickListener kind 0, and the negative one
            // closes through DismissClickListener kind 6.
            alertDialog = new AlertDialog.Builder(ChangeLockPasswordActivity, R.style.alert_dialog_theme)
                    .setMessage(ChangeLockPasswordActivity.getResources().getString(R.string.reset_folder_password))
                    .setPositiveButton(ChangeLockPasswordActivity.getResources().getString(R.string.login_now), new ChangePasswordClickListener(ChangeLockPasswordActivity, 0))
                    .setNegativeButton(ChangeLockPasswordActivity.getResources().getString(R.string.cancel), new DismissClickListener(6)).create();
            // The show listener and the themed window background are set before show().
            // requireNonNull throws if the dialog has no window.
            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 20));
            window = alertDialog.getWindow();
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
            alertDialog.show();
            ((TextView) widget).setHighlightColor(ChangeLockPasswordActivity.getResources()
                    .getColor(android.R.color.transparent, null));

            break;
        default:
            // Fragment version with the same message and fragment-side listeners, but with no show
            // listener or themed background. requireContext throws if the fragment is not
            // attached.
            LockPasswordFragment LockPasswordFragment = (LockPasswordFragment) target;
            alertDialog = new AlertDialog.Builder(LockPasswordFragment.requireContext(), R.style.alert_dialog_theme)
                    .setMessage(LockPasswordFragment.getResources().getString(R.string.reset_folder_password))
                    .setPositiveButton(LockPasswordFragment.getResources().getString(R.string.login_now), new ResetPasswordClickListener(LockPasswordFragment, 0))
                    .setNegativeButton(LockPasswordFragment.getResources().getString(R.string.cancel), new DialogCloseListener(9)).create();
            alertDialog.show();
            ((TextView) widget).setHighlightColor(LockPasswordFragment.getResources()
                    .getColor(android.R.color.transparent, null));
    }
    }

}

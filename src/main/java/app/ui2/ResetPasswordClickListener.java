/*
 * Dialog button handler for the lock password fragment: kind 0 opens a fixed password-reset web
 * page in a Custom Tab, and any other kind sends the fragment back through goBack.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public final class ResetPasswordClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LockPasswordFragment fragment;
    public ResetPasswordClickListener(LockPasswordFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			CustomTabsIntent customTabsIntent = (CustomTabsIntent)builder.build();
			Intent intent = customTabsIntent.intent;
			// setFlags replaces every flag already on the Custom Tabs intent with NEW_TASK alone.
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			intent.setFlags(flags);
			String uriString = "https://myaccount.notes-app.example/reset-folder-password";
			Uri parse = Uri.parse(uriString);
			// requireContext throws IllegalStateException if the fragment is no longer attached
			// when the button is pressed.
			customTabsIntent.launchUrl(fragment.requireContext(), parse);
            break;
        }
        default: {
            this.fragment.goBack();
            break;
        }
        }
    }
}

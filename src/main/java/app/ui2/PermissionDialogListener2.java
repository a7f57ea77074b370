/*
 * Handles dialog buttons on the account screen. Action 0 opens the system app-details settings
 * page for this app. Any other action shows the progress bar and calls relieveMail on the main
 * identity provider, with an ImagePickerCallback in mode 1.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import app.identity.IdentityProvider;

public final class PermissionDialogListener2 implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;
    public final int action;

    public PermissionDialogListener2(AccountFragment fragment, int action) {
    this.action = action;
    this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                AccountFragment fragment = this.fragment;

                Intent intent = new Intent();
                // 跳转到该应用设置界面
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI names which app's details page the settings screen opens.
                // requireActivity throws if the fragment is detached.
                Uri uri = Uri.parse("package:" + fragment.requireActivity().getPackageName());
                intent.setData(uri);
                fragment.startActivity(intent);
                break;
            default:
                fragment = this.fragment;

                // The progress bar is shown before the request starts. Nothing in this listener
                // hides it.
                fragment.progressBar.setVisibility(View.VISIBLE);
                IdentityProvider.getMainProvider().relieveMail(new ImagePickerCallback(fragment, 1));
        }

    }
}

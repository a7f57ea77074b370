/*
 * Handles taps on account settings rows by switching on the mode fixed at construction and calling
 * into the account activity held by the adapter. Modes 0 and 5 open the account edit dialog. Modes
 * 3, 6 and any other value ask for logout confirmation. Mode 2 starts the email binding screen,
 * and mode 1 builds a confirmation dialog whose positive button hands the work to
 * AccountOptionClickListener. Mode 4 opens the image picker once the read permission for this
 * Android version is held, and otherwise requests that permission first.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;

import java.util.Objects;

import app.theme.ThemeManager;
import app.ui.DialogShowListener;
import app.ui.ThemedActivity;

import pro.renbevio.android.R;

public final class AccountClickListener implements View.OnClickListener {
    public final AccountAdapter host;
    /**
     * Selects the branch in onClick; values above 6 fall into the default branch and confirm
     * logout, like 3 and 6.
     */
    public final int mode;

    public AccountClickListener(AccountAdapter accountAdapter, int i) {
        this.mode = i;
        this.host = accountAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        AccountAdapter accountAdapter = this.host;
        switch (i) {
            case 0:
                wm_AccountActivity.showModifyAccountDialog(accountAdapter.activity);
                return;
            case 1:
                wm_AccountActivity wm_accountactivity = accountAdapter.activity;
                int i2 = wm_AccountActivity.defaultCode;
                // The dialog takes a style resource, and its title, message and button labels are
                // read from the activity's resources at tap time.
                AlertDialog.Builder builder = new AlertDialog.Builder(wm_accountactivity, R.style.alert_dialog_theme);
                builder.setTitle(wm_accountactivity.getResources().getString(R.string.unbind_alert_title));
                builder.setMessage(wm_accountactivity.getResources().getString(R.string.unbind_alert_message));
                // The positive button's work lives in AccountOptionClickListener, created with
                // option 0; the negative button gets a DismissClickListener.
                builder.setPositiveButton(wm_accountactivity.getResources().getString(R.string.ok), new AccountOptionClickListener(wm_accountactivity, 0));
                builder.setNegativeButton(wm_accountactivity.getResources().getString(R.string.cancel), new DismissClickListener(0));
                AlertDialog create = builder.create();
                // The show listener is attached before show() so it runs when the dialog first
                // appears.
                create.setOnShowListener(new DialogShowListener(create, 16));
                Window window = create.getWindow();
                // Fails at once with NullPointerException if the dialog has no window, before the
                // background is set.
                Objects.requireNonNull(window);
                // The window background takes the surface color of the current default theme, so
                // the dialog matches the theme active when it is shown.
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.surfaceColor()));
                create.show();
                return;
            case 2:
                int i3 = wm_AccountActivity.defaultCode;
                ThemedActivity themedActivity = accountAdapter.activity;
                themedActivity.launchActivity(themedActivity, wm_EmailBindActivity.class, 0);
                return;
            case 3:
                wm_AccountActivity wm_accountactivity2 = accountAdapter.activity;
                int i4 = wm_AccountActivity.defaultCode;
                wm_accountactivity2.confirmLogout();
                return;
            case 4:
                wm_AccountActivity wm_accountactivity3 = accountAdapter.activity;
                int i5 = wm_AccountActivity.defaultCode;
                // From Android 13 (API 33) image reads need READ_MEDIA_IMAGES, so the check uses
                // that permission there and READ_EXTERNAL_STORAGE on older versions.
                int i6 = Build.VERSION.SDK_INT;
                if (i6 >= 33) {
                    if (!wm_accountactivity3.hasPermission(wm_accountactivity3, "android.permission.READ_MEDIA_IMAGES")) {
                        // Without the permission, the activity's launcher requests it and the
                        // picker is not opened here; the launcher's result handling decides what
                        // follows.
                        ActivityResultLauncher activityResultLauncher = wm_accountactivity3.requestPermissionLauncher;
                        String str;
                        if (i6 >= 33) {
                            str = "android.permission.READ_MEDIA_IMAGES";
                        } else {
                            str = "android.permission.READ_EXTERNAL_STORAGE";
                        }
                        activityResultLauncher.launch(str);
                        return;
                    }
                    // The permission is already held, so the picker opens directly.
                    wm_accountactivity3.pickImage();
                    return;
                } else if (!wm_accountactivity3.hasPermission(wm_accountactivity3, "android.permission.READ_EXTERNAL_STORAGE")) {
                    wm_accountactivity3.requestPermissionLauncher.launch("android.permission.READ_EXTERNAL_STORAGE");
                    return;
                } else {
                    wm_accountactivity3.pickImage();
                    return;
                }
            case 5:
                wm_AccountActivity.showModifyAccountDialog(accountAdapter.activity);
                return;
            case 6:
                wm_AccountActivity wm_accountactivity4 = accountAdapter.activity;
                int i7 = wm_AccountActivity.defaultCode;
                wm_accountactivity4.confirmLogout();
                return;
            default:
                wm_AccountActivity wm_accountactivity5 = accountAdapter.activity;
                int i8 = wm_AccountActivity.defaultCode;
                wm_accountactivity5.confirmLogout();
                return;
        }
    }
}

package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import app.identity.IdentityProvider;
import app.settings.SettingsDialogClickListener;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import pro.renbevio.android.R;

/**
 * The actions of the rows of the tablet account page, the twins of the phone account screen's
 * AccountClickListener. Every action needs the page attached to wm_Tablet_SettingsActivity and does
 * nothing otherwise.
 */
public final class FragmentClient {
    public final AccountFragment fragment;

    public FragmentClient(AccountFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The name area of the account card: a dialog to edit the user name, started with the current
     * one. OK goes to SettingsDialogClickListener kind 3, which stores it and redraws the card.
     */
    public final void onStartLoginUnbind() {
        if (!fragment.isAdded()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireActivity(), R.style.alert_dialog_theme);
        builder.setTitle(R.string.editname);
        View dialogView = fragment.getLayoutInflater().inflate(R.layout.wm_layout_new_group, null);
        builder.setView(dialogView);
        EditText editText = dialogView.findViewById(R.id.new_group_value);
        editText.setPadding(10, 0, 10, 0);
        dialogView.findViewById(R.id.new_group_icon_btn).setVisibility(View.GONE);
        editText.setSingleLine();
        editText.setTextSize(14);
        editText.setText(AccountManager.getInstance().getUsername());
        // The account card is row 0 of the list.
        builder.setPositiveButton(R.string.ok, new SettingsDialogClickListener(fragment, editText, 0, 3));
        builder.setNegativeButton(R.string.cancel, new DialogCloseListener(3));
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow());
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.y = 300;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        dialog.show();
        fragment.showKeyboard(editText);
    }

    /**
     * The avatar: opens the image picker, or first asks for the image permission, whose result
     * goes to ImagePickerCallback mode 2.
     */
    public final void onPickAvatar() {
        if (!fragment.isAdded()) {
            return;
        }
        // From API 33 image access needs READ_MEDIA_IMAGES, earlier READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";
        if (!fragment.hasPermission(fragment.requireActivity(), permission)) {
            fragment.permissionLauncher.launch(permission);
            return;
        }
        fragment.pickImage();
    }

    public final void onStartChangePassword() {
        AccountFragment.showModifyPasswordDialog(fragment);
    }

    /**
     * Asks before unbinding the e-mail; OK shows the progress and sends the request, whose result
     * goes to ImagePickerCallback as a BooleanCallback.
     */
    public final void onPickEmailThenUnbind() {
        if (!fragment.isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireActivity(), R.style.alert_dialog_theme);
        builder.setTitle(fragment.getString(R.string.unbind_alert_title));
        builder.setMessage(fragment.getString(R.string.unbind_alert_message));
        builder.setPositiveButton(fragment.getString(R.string.ok), (dialog, which) -> {
            fragment.progressBar.setVisibility(View.VISIBLE);
            IdentityProvider.getMainProvider().relieveMail(new ImagePickerCallback(fragment, 1));
        });
        builder.setNegativeButton(fragment.getString(R.string.cancel), new DialogCloseListener(3));
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
        dialog.show();
    }

    /**
     * An e-mail login changes its password through the forgot-password screen.
     */
    public final void onPickEmailThenForgot() {
        if (!fragment.isAdded()) {
            return;
        }
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        activity.startActivityWithClass(activity, wm_PasswordForgotActivity.class, 0);
    }

    /**
     * The mobile number row only shows the number, as on the phone account screen.
     */
    public final void onStartBindPhone() {
    }

    public final void onLogout() {
        if (!fragment.isAdded()) {
            return;
        }
        ((wm_Tablet_SettingsActivity) fragment.requireActivity()).confirmSignOut();
    }

    /**
     * The bind row: opens the e-mail binding screen.
     */
    public final void onMergeChooseAccount() {
        if (!fragment.isAdded()) {
            return;
        }
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        activity.startActivityWithClass(activity, wm_EmailBindActivity.class, 0);
    }
}

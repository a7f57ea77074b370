/*
 * Runnable that finishes an asynchronous request on one of three screens, chosen by mode, after
 * first hiding that screen's progress or loading state. In mode 1 and the default mode (the muse
 * activity and the tablet editor view), key and value are applied only when success and flag are
 * both true. With success alone, those modes show a limit dialog that offers a subscription, and a
 * failure shows nothing more. Mode 0 handles login: on success key and value go to an
 * ActionRunnable2 on the "main" runner, and on failure the login error is shown with flag. The
 * second constructor fixes mode 0.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.identity.IdentityProvider;
import app.sync.TaskRunner;
import app.sync.AccountManager;
import app.theme.ThemeManager;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import pro.renbevio.android.R;

public final class UpgradePromptRunnable implements Runnable {
    /**
     * 0 is the login screen, 1 is wm_MuseActivity, and any other value is
     * wm_Tablet_EditorMuseView; view must have the matching type or the cast in run() fails.
     */
    public final int mode;
    public final KeyEvent.Callback view;
    public final boolean success;
    /**
     * In the muse branches flag must also be true for key and value to be applied; in login mode
     * it is passed to showLoginError.
     */
    public final boolean flag;
    public final String key;
    public final String value;

    public UpgradePromptRunnable(KeyEvent.Callback view, boolean success, boolean flag,
                                 String key, String value, int mode) {
        this.mode = mode;
        this.view = view;
        this.success = success;
        this.flag = flag;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            default:
                wm_Tablet_EditorMuseView museView =
                        (wm_Tablet_EditorMuseView) view;
                museView.progressBar.setVisibility(View.GONE);
                // When success is false both inner branches are skipped, so a failed request only
                // hides the progress bar.
                if (success && flag) {
                    museView.insertMention(key, value);
                } else {
                    if (success) {
                        Context context = museView.context;
                        String message;
                        // Subscribers and non-subscribers get different limit texts but the same
                        // subscribe and not-now buttons.
                        if (AccountManager.getInstance().isSubscribed()) {
                            message = wm_Application.getResourceString(R.string.ai_limited_member);
                        } else {
                            message = wm_Application.getResourceString(R.string.ai_limited);
                        }
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.material_dialog);
                        builder.setMessage(message);
                        builder.setPositiveButton(context.getString(R.string.sub_now), new DialogClickListener2(6, museView));
                        // A null listener still closes the dialog, so "not now" only dismisses it.
                        builder.setNegativeButton(context.getString(R.string.sub_not_now), null);
                        AlertDialog dialog = builder.create();
                        // The show listener (kind 26 here, 13 in the activity branch) is attached
                        // before show() so that it runs when the dialog appears.
                        dialog.setOnShowListener(new DialogShowListener(dialog, 26));
                        Window window = dialog.getWindow();
                        // A null window throws NullPointerException here, before the theme
                        // background colour is applied.
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(
                                ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
                        dialog.show();
                    }
                }
                break;

            case 1:
                wm_MuseActivity museActivity =
                        (wm_MuseActivity) view;
                museActivity.progressBar.setVisibility(View.GONE);
                if (success && flag) {
                    museActivity.sendInvite(key, value);
                } else {
                    if (success) {
                        String message;
                        if (AccountManager.getInstance().isSubscribed()) {
                            message = wm_Application.getResourceString(R.string.ai_limited_member);
                        } else {
                            message = wm_Application.getResourceString(R.string.ai_limited);
                        }
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(museActivity, R.style.material_dialog);
                        builder.setMessage(message);
                        // The subscribe button routes to DialogClickListener2 kind 2 with the
                        // activity, while the tablet branch uses kind 6 with the view.
                        builder.setPositiveButton(museActivity.getString(R.string.sub_now), new DialogClickListener2(2, museActivity));
                        builder.setNegativeButton(museActivity.getString(R.string.sub_not_now), null);
                        AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogShowListener(dialog, 13));
                        Window window = dialog.getWindow();
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(
                                ThemeManager.getInstance().defaultTheme.getBackgroundColor()));
                        dialog.show();
                    }
                }
                break;

            case 0:
                wm_LoginActivity loginActivity =
                        (wm_LoginActivity) view;
                int defaultValue = wm_LoginActivity.DEFAULT_VALUE;
                // Loading is cleared for both outcomes before the result is handled.
                loginActivity.setLoading(false);
                if (success) {
                    IdentityProvider.getBackupProvider();
                    // The follow-up with key and value runs through TaskRunner on "main" rather
                    // than inline.
                    TaskRunner.execute(
                            "main",
                            new ActionRunnable2(loginActivity, key, value, 2));
                } else {
                    loginActivity.showLoginError(flag);
                }
                break;
        }
    }

    /**
     * Login-only constructor: it sets mode 0 every time and takes flag last, unlike the general
     * constructor.
     */
    public UpgradePromptRunnable(wm_LoginActivity view, boolean success, String key, String value, boolean flag) {
        this.mode = 0;
        this.view = view;
        this.success = success;
        this.key = key;
        this.value = value;
        this.flag = flag;
    }
}

/*
 * Handles dialog buttons for wm_MainActivity, with the action chosen by the mode given at
 * construction. The modes open the settings or subscribe screens, leave selection mode and close
 * the dialog, show a follow-up dialog about a folder password reset, open a web page for that
 * reset, or delete the folder with id "1" from the database. Mode 4 builds the follow-up dialog
 * with a positive button that is itself a MainDialogClickListener in mode 8, so those two modes
 * run in sequence. Modes 5, 6 and any unlisted mode all leave selection mode and dismiss.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.core.state.ModeOnlyCallback;

import app.sheet.GroupManager;
import app.sync.SheetDatabase;
import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.Objects;

import pro.renbevio.android.R;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final wm_MainActivity activity;

    public MainDialogClickListener(wm_MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        int mode = this.mode;
        final wm_MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int index = wm_MainActivity.defaultIndex;
                // The floating button is hidden before wm_SettingsActivity is launched.
                ThemedActivity.hideFloatingButton(activity.floatingButton);
                activity.launchActivity(activity, wm_SettingsActivity.class, 802);
                return;
            }
            case 1: {
                int index = wm_MainActivity.defaultIndex;
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 2: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                // Mode 2 calls cancel rather than dismiss, so any cancel listener on the dialog
                // also runs before it closes.
                dialogInterface.cancel();
                return;
            }
            case 3: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 4: {
                int index = wm_MainActivity.defaultIndex;
                // Existing dialogs are dismissed through dismissDialogs before the follow-up
                // dialog is built and shown.
                activity.dismissDialogs();
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setMessage(activity.getString(R.string.reset_folder_password));
                builder.setPositiveButton(activity.getString(R.string.login_now), new MainDialogClickListener(activity, 8));
                builder.setNegativeButton(activity.getString(R.string.cancel), new DialogButtonClickListener(19));
                final AlertDialog dialog = builder.create();

                // The show listener is attached before show() so that it fires for this showing.
                // getWindow() must not be null here, or requireNonNull throws before the dialog
                // appears.
                dialog.setOnShowListener(new DialogShowListener(dialog, 10));

                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                dialog.show();
                return;
            }
            case 5: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                dialogInterface.dismiss();
                return;
            }
            case 6: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                dialogInterface.dismiss();
                return;
            }
            case 7: {
                int index = wm_MainActivity.defaultIndex;
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 8: {
                int index = wm_MainActivity.defaultIndex;
                // A value is stored through setInfo before the reset page opens in a custom tab.
                // FLAG_ACTIVITY_NEW_TASK starts the tab in a new task.
                SheetDatabase.getInstance().setInfo("1", "forget_folder_password");
                CustomTabsIntent defaultBrowserCustomTabs = new CustomTabsIntent.Builder().build();
                defaultBrowserCustomTabs.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                defaultBrowserCustomTabs.launchUrl(activity, Uri.parse("https://myaccount.example/reset-folder-password"));
                return;
            }
            case 9: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 10: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                GroupManager groupManager = GroupManager.getInstance();
                ModeOnlyCallback callback = new ModeOnlyCallback(20);
                SheetDatabase database = SheetDatabase.getInstance();
                // The folder deletion sits between beginTransaction and endTransaction, and
                // notifyChanged tells GroupManager's listeners only after the transaction has
                // ended.
                database.beginTransaction();
                database.deleteFolder("1");
                database.endTransaction();
                groupManager.notifyChanged(callback);
                return;
            }
            default: {
                int index = wm_MainActivity.defaultIndex;
                activity.setSelectionMode(false);
                dialogInterface.dismiss();
                return;
            }
        }
    }
}

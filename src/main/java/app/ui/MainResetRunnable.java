/*
 * Runs one of several main-screen tasks picked by mode, each posted as a Runnable. Modes 0 and 1
 * reset local state through the group, sheet, attachment, reading-settings and sync singletons and
 * then prompt for login; they differ in whether the account is logged out and the sheet database
 * cleared. Mode 2 refreshes the list and the trial banner, mode 3 builds the screen, mode 4 only
 * refreshes the list, mode 5 shows a space-full dialog, and any other mode shows the floating
 * button.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.Objects;

import pro.renbevio.android.R;

import app.sheet.GroupManager;
import app.sheet.SheetManager;
import app.sync.AttachmentCache;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.sync.SyncManager;
import app.sync.AccountManager;
import app.sync.WhatsNewHelper;
import app.theme.ThemeManager;

public final class MainResetRunnable implements Runnable {
    public final int mode;
    public final wm_MainActivity activity;

    public MainResetRunnable(wm_MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        wm_MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                int TASK_CLEAR_SETTINGS = wm_MainActivity.DEFAULT_FLAG;
                activity.getClass();

                // Mode 0 logs the account out and clears the whole sheet database before the
                // in-memory managers are reset. It then sets deleteAccount to true.
                AccountManager userManager = AccountManager.getInstance();
                userManager.logout();

                SheetDatabase.getInstance().clearAll();
                GroupManager.getInstance().reset();
                SheetManager.getInstance().clearAll();
                AttachmentCache.getInstance().clearAll();
                ReadingSettings.getInstance().loadSettings();
                SyncManager.getInstance().resetState();

                activity.deleteAccount = true;
                activity.adapter.notifyDataSetChanged();
                activity.promptLogin();
                return;
            // Mode 1 keeps the account and the database and resets only the managers, the settings
            // and the sync state. It sets deleteAccount to false, and the list is redrawn before
            // the login prompt.
            case 1:
                int TASK_CLEAR_SETTINGS2 = wm_MainActivity.DEFAULT_FLAG;
                activity.getClass();

                GroupManager.getInstance().reset();
                SheetManager.getInstance().clearAll();
                AttachmentCache.getInstance().clearAll();
                ReadingSettings.getInstance().loadSettings();
                SyncManager.getInstance().resetState();

                activity.deleteAccount = false;
                activity.adapter.notifyDataSetChanged();
                activity.promptLogin();
                return;
            case 2:
                activity.adapter.notifyDataSetChanged();
                activity.updateTrialBanner();
                return;
            case 3:
                // The group view is shown and the views are built before the data is loaded. The
                // group manager then notifies a MainCallbackHandler with mode 3, after which the
                // what's-new screen is offered.
                activity.groupView.setVisibility(View.VISIBLE);
                activity.initViews();
                activity.initData();
                GroupManager.getInstance().notifyChanged(new MainCallbackHandler(activity, 3));
                WhatsNewHelper.getInstance().showWhatsNew(activity);
                return;
            case 4:
                activity.adapter.notifyDataSetChanged();
                return;
            case 5:
                int TASK_CLEAR_SETTINGS3 = wm_MainActivity.DEFAULT_FLAG;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.alert_dialog_theme);

                builder.setMessage(R.string.import_renbevio_space_full);
                builder.setPositiveButton(R.string.ok, new DialogButtonClickListener(17));

                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 7));

                // requireNonNull throws if the dialog has no window, so the themed background is
                // set only on a real window, before show is called.
                Window window = alertDialog.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.getDialogBackgroundColor()));
                alertDialog.show();
                return;
            default:
                app.ui.ThemedActivity.showFloatingButton(activity.floatingButton);
        }
    }
}

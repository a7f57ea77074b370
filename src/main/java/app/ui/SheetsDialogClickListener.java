/*
 * Handles clicks in two dialogs of the sheets screen, chosen by type. Type 0 calls
 * setupMainListener on the activity and then shows a follow-up dialog. That dialog's positive
 * button is another instance of this listener with type 1, and its negative button uses
 * DialogButtonClickListener type 26. Any other type records a setInfo entry in SheetDatabase and
 * opens a web page in a Custom Tab.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import app.sync.SheetDatabase;

import co.renbevio.android.activities.wm_SheetsActivity;

import pro.renbevio.android.R;

public final class SheetsDialogClickListener implements DialogInterface.OnClickListener{
    // Selects which handler below runs.
    public final int type;
    public final wm_SheetsActivity activity;

    public SheetsDialogClickListener(wm_SheetsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int type = this.type;
        wm_SheetsActivity activity = this.activity;
        // The which argument is never read, so every button wired to a given type acts the same.
        switch (type) {
            case 0: {
                int defaultIndex = wm_SheetsActivity.DEFAULT_INDEX;
                activity.setupMainListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setMessage(activity.getString(R.string.reset_folder_password));
                builder.setPositiveButton(activity.getString(R.string.login_now), new SheetsDialogClickListener(activity, 1));
                builder.setNegativeButton(activity.getString(R.string.cancel), new DialogButtonClickListener(26));
                builder.show();
                return;
            }
            default: {
                int defaultIndex = wm_SheetsActivity.DEFAULT_INDEX;
                // The database entry is written before the tab is launched, so it is recorded even
                // if the launch throws.
                SheetDatabase.getInstance().setInfo("1", "forget_folder_password");
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // setFlags replaces any flags already on the tab's intent instead of adding to
                // them.
                customTabsIntent.intent.setFlags(268435456);
                customTabsIntent.launchUrl(activity, Uri.parse("https://account.notes.example/reset-folder-password"));
                return;
            }
        }
    }
}

/*
 * Answers dialog button presses from the main activity, choosing the action by mode rather than by
 * the button pressed. Mode 0 opens the subscribe screen. Mode 1 queues an upgrade task and then a
 * delayed activity action. Mode 2 records a forgotten folder password and opens a web page in a
 * custom tab. Any other mode opens settings.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.sheet.UiActionTask;
import app.sync.MainHandler;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    private final wm_Tablet_MainActivity activity;
    private final int mode;

    public MainDialogClickListener(wm_Tablet_MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so an instance gives the same action on any button it is
        // attached to.
        switch (mode) {
            case 0:
                handleStartSubscribeForResult();
                break;
            case 1:
                handleTrialUpgradeClick();
                break;
            case 2:
                handleForgetAction();
                break;
            default:
                handleOpenSettingsForResult();
                break;
        }
    }

    private void handleStartSubscribeForResult() {
        activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
    }

    private void handleTrialUpgradeClick() {
        TaskRunner.execute("main", new UiActionTask(1, activity));
        // The follow-up runs 100 ms later on the main handler, after the UiActionTask has been
        // queued.
        MainHandler.postDelayed(new MainActivityActionRunnable(activity, 2), 100L);
    }

    private void handleForgetAction() {
        SheetDatabase.getInstance().setInfo("1", "forget_folder_password");
        // The custom tab uses default builder options. setFlags then replaces every flag already
        // on its intent before the page opens.
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.intent.setFlags(268435456);
        intent.launchUrl(activity, Uri.parse("https://account.notes.example/reset-folder-password"));
    }

    private void handleOpenSettingsForResult() {
        activity.startActivityWithClass(activity, wm_Tablet_SettingsActivity.class, 802);
    }
}

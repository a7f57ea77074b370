/*
 * Reacts to a dialog button press in a mode fixed by action at construction. With action 0 it
 * reads the current sheet selection: button 0 hands the selected guids to a background
 * SheetFolderTask with a refresh callback, button 1 asks the owning fragment to confirm erasing
 * them, and the dialog is dismissed either way. Any other action opens the subscription settings
 * screen from the main activity, but only while the owning fragment is attached.
 */
package app.ui2;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.ArrayList;

import app.sheet.SheetFolderTask;
import app.sheet.SheetManager;
import app.sync.TaskRunner;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final SheetFragment owner;

    public DialogClickListener2(SheetFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                // A copy, so later changes to the shared selection do not reach the task or the
                // erase prompt.
                ArrayList<String> guids = new ArrayList<String>(SheetFragment.getSheets());
                SheetFragment owner = this.owner;
                if (which == 0) {
                    // An empty selection starts no task but still dismisses the dialog.
                    if (!guids.isEmpty()) {
                        SheetManager sm = SheetManager.getInstance();
                        MainScreenRefreshCallback callback = new MainScreenRefreshCallback(owner, 4);
                        TaskRunner.execute("co.renbevio.android.sheet_thread", new SheetFolderTask(sm, guids, callback, 2));
                    }
                } else if (which == 1) {
                    owner.confirmErase(guids);
                }

                dialog.dismiss();
                break;
            }

            default: {
                Fragment baseFragment = owner;
                // When the fragment is detached nothing happens, since requireActivity would throw
                // there.
                if (baseFragment.isAdded()) {
                    wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) baseFragment.requireActivity();
                    wm_tablet_mainactivity.startActivityWithClass(wm_tablet_mainactivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
                    break;
                }
            }
        }
    }
}

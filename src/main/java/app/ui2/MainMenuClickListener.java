/*
 * Serves four buttons on the group screen, chosen by mode. Mode 0 opens the subscription screen, 1
 * shows the group icon picker, and 2 restores the group selection. Any other mode drops a popup
 * menu below the clicked view. The popup reports choices to a MainActionCallback for the same
 * GroupFragment, whose index handling matches the order of the three items added here.
 */
package app.ui2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class MainMenuClickListener implements View.OnClickListener {
    private final GroupFragment owner;
    private final int mode;

    public MainMenuClickListener(GroupFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                handleSettingsAction();
                break;
            case 1:
                handleIconAction();
                break;
            case 2:
                handleRestoreClicks();
                break;
            default:
                handleAddAction(view);
                break;
        }
    }

    private void handleSettingsAction() {
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
        activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
    }

    private void handleIconAction() {
        // postLoad runs on the owner before the dialog reads owner.iconName.
        owner.postLoad();
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
        String iconName = owner.iconName;
        GroupIconDialogFragment dialog = new GroupIconDialogFragment();
        Bundle bundle = new Bundle();
        // The owner's current icon name reaches the picker as its default_icon argument.
        bundle.putString("default_icon", iconName);
        dialog.setArguments(bundle);
        dialog.show(activity.fragmentManager, "group_icon");
    }

    private void handleRestoreClicks() {
        owner.restoreSelection();
    }

    private void handleAddAction(View view) {
        // This item order fixes the indices MainActionCallback.onIndexSelected receives: 0 is new
        // group, 1 is edit, and 2 is settings.
        ArrayList list = new ArrayList();
        list.add(owner.getString(R.string.new_group));
        list.add(owner.getString(R.string.tablet_group_edit));
        list.add(owner.getString(R.string.settings));
        GroupMenuPopup popup = new GroupMenuPopup(owner.requireContext(), list);
        popup.listener = new MainActionCallback(owner, 0);
        // The popup is anchored to the clicked view with Gravity.END, 20 pixels below it.
        PopupWindowCompat.showAsDropDown(popup, view, 0, 20, Gravity.END);
    }
}

/*
 * Handles the back and close buttons on settings screens. The mode says what type target is: the
 * listener casts it to that type and pops that fragment from its parent's back stack. Mode 2
 * instead takes the parent fragment from a SettingsAdapter2 and opens the subscription screen.
 * Every path first checks isAdded, so a click that arrives after the fragment has been removed
 * does nothing. The caller must pass a target whose type matches the mode, because a mismatch
 * throws ClassCastException when the button is clicked.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class FragmentCloseListener implements View.OnClickListener {
    private final Object target;
    private final int mode;

    public FragmentCloseListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 is PrivacySettingsFragment, 1 is AdvancedSettingsFragment, 3 is StorageFragment,
        // 4 is StyleFragment, and any other value is ThemeSettingsFragment.
        switch (mode) {
            case 0:
                handlePrivacyClose();
                break;
            case 1:
                handleAdvancedClose();
                break;
            case 2:
                handleOpenSubscription();
                break;
            case 3:
                handleStorageClose();
                break;
            case 4:
                handleStyleClose();
                break;
            default:
                handleThemeClose();
                break;
        }
    }

    private void handlePrivacyClose() {
        PrivacySettingsFragment p = (PrivacySettingsFragment) target;
        // getParentFragmentManager throws when the fragment is not attached to a manager, so the
        // pop only runs while the fragment is added.
        if (p.isAdded()) {
            p.getParentFragmentManager().popBackStack();
        }
    }

    private void handleAdvancedClose() {
        AdvancedSettingsFragment p = (AdvancedSettingsFragment) target;
        if (p.isAdded()) {
            p.getParentFragmentManager().popBackStack();
        }
    }

    private void handleStorageClose() {
        StorageFragment p = (StorageFragment) target;
        if (p.isAdded()) {
            p.getParentFragmentManager().popBackStack();
        }
    }

    private void handleStyleClose() {
        StyleFragment p = (StyleFragment) target;
        if (p.isAdded()) {
            p.getParentFragmentManager().popBackStack();
        }
    }

    private void handleThemeClose() {
        ThemeSettingsFragment p = (ThemeSettingsFragment) target;
        if (p.isAdded()) {
            p.getParentFragmentManager().popBackStack();
        }
    }

    private void handleOpenSubscription() {
        Fragment parentFragment = ((SettingsAdapter2) target).parentFragment;
        if (parentFragment.isAdded()) {
            // requireActivity is safe here only because of the isAdded check above. The cast
            // assumes the hosting activity is the tablet settings activity.
            wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) parentFragment.requireActivity();
            activity.startActivityWithClass(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
        }
    }
}

/*
 * Handles navigation taps on the account screen. Action 0 pops the parent fragment manager's back
 * stack. Any other action shows the "more" fragment in the tablet settings activity, creating it
 * if needed. Neither path does anything while the fragment is detached.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import pro.renbevio.android.R;

public final class NavigationClickListener implements View.OnClickListener {
    public final AccountFragment fragment;
    public final int action;


    public NavigationClickListener(AccountFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                AccountFragment host = fragment;
                if (host.isAdded()) {
                    host.getParentFragmentManager().popBackStack();
                }

                break;
            default:
                host = fragment;
                if (host.isAdded()) {
                    // The cast assumes the account fragment is hosted by the tablet settings
                    // activity and throws under any other.
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) host.requireActivity();
                    // The existing fragment is found by the tag from R.string.more, the same tag
                    // used when it is added below. The activity's accountFragment field is
                    // overwritten with the result, even when that is null.
                    activity.accountFragment = (MoreFragment) activity
                            .fragmentManager
                            .findFragmentByTag(activity
                                    .getString(R.string.more));
                    if (activity.accountFragment == null) {
                        // On first use a new fragment replaces content_layout with slide
                        // animations. It is added to the back stack under that tag, so back
                        // returns to the account screen and the next tap finds it.
                        activity.accountFragment = new MoreFragment();
                        activity.fragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin,
                                        R.anim.wm_tablet_anim_leftout,
                                        R.anim.wm_tablet_anim_leftin,
                                        R.anim.wm_tablet_anim_rightout)
                                .replace(
                                        R.id.content_layout,
                                        activity.accountFragment,
                                        activity.getString(R.string.more))
                                .addToBackStack(activity.getString(R.string.more))
                                .commit();
                    } else {
                        // An existing fragment is only shown, with an open transition. This adds
                        // no back stack entry and does not replace the current content.
                        activity.fragmentManager
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .show(activity.accountFragment)
                                .commit();
                    }
                }

                break;
        }

    }
}

/*
 * Handles clicks in the privacy settings list. Mode 0 opens the lock password screen inside the
 * settings activity, reusing a fragment already found under its tag. Any other mode starts the
 * subscribe activity. Both paths do nothing unless the adapter's fragment is attached, because
 * requireActivity would throw otherwise.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import pro.renbevio.android.R;

public final class SettingsOpenListener implements View.OnClickListener {
   public final PrivacySettingsAdapter owner;

   public SettingsOpenListener(PrivacySettingsAdapter owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   public final int mode;

   @Override
   public void onClick(View view) {
      switch (this.mode) {
         case 0:
            Fragment fragment = this.owner.fragment;
            if (fragment.isAdded()) {
               wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity)fragment.requireActivity();
               // The localized set_lock_password string is the tag for this lookup and for the
               // back-stack entry below, so a fragment added earlier is found.
               activity.helpFragment = (LockPasswordFragment)activity.fragmentManager.findFragmentByTag(activity.getString(R.string.set_lock_password));
               if (activity.helpFragment == null) {
                  LockPasswordFragment lockFragment = new LockPasswordFragment();
                  Bundle args = new Bundle();
                  args.putBoolean("from_main", false);
                  lockFragment.setArguments(args);
                  // The new fragment replaces the content area with slide animations and goes on
                  // the back stack, so Back returns to the list.
                  activity.helpFragment = lockFragment;
                  (activity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout).replace(R.id.content_layout, activity.helpFragment, activity.getString(R.string.set_lock_password)).addToBackStack(activity.getString(R.string.set_lock_password))).commit();
               } else {
                  // An existing fragment is only shown, with the open transition (4097 is
                  // TRANSIT_FRAGMENT_OPEN). It is not replaced or pushed onto the back stack
                  // again.
                  activity.fragmentManager.beginTransaction().setTransition(4097).show(activity.helpFragment).commit();
               }
            }
            break;
         default:
            Fragment hostFragment = this.owner.fragment;
            if (hostFragment.isAdded()) {
               BaseTabletActivity settingsActivity = (wm_Tablet_SettingsActivity)hostFragment.requireActivity();
               settingsActivity.startActivityWithClass(settingsActivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
            }
      }

   }
}

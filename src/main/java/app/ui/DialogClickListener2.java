/*
 * Handles a button click in an alert dialog, with one listener class shared by many screens: the
 * kind chosen at construction decides what the click does and which type the stored target is cast
 * to. Kinds lead to the subscription screen, the account page in a browser, closing a table
 * screen, opening account deletion, dismissing an editor popup, saving group ids, or a tablet
 * table screen's own handler. A kind paired with the wrong target type throws ClassCastException
 * at click time. Neither the dialog nor the button index is read, so every button given this
 * listener acts the same way.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.sheet.GroupManager;
import app.settings.SettingsHandler;
import app.ui2.DeleteAccountFragment;
import app.ui2.FragmentRef;
import app.ui2.MoreFragment;
import app.ui2.SeededArrayList;
import app.ui2.TabletEditorFragment;
import app.ui2.VersionHistoryAdapter;

import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import pro.renbevio.android.R;

public final class DialogClickListener2
        implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0:
                // The target is a HistoryAdapter; its activity both starts the subscription screen
                // and serves as the launching context, with request code 0.
                HistoryAdapter holder = (HistoryAdapter) target;
                /* Take the user to the subscription page. */
                holder.activity.launchActivity(holder.activity,
                                               wm_SubscribeActivity.class,
                                               0);
                break;
            case 1:
                // Only the Context side of the login activity is needed to start the browser
                // chooser.
                Context loginContext = (wm_LoginActivity) target;
                /* Open the account page in a browser. */
                Intent accountIntent = new Intent();
                accountIntent.setAction(Intent.ACTION_VIEW);
                accountIntent.setData(Uri.parse("https://myaccount.notes.example"));
                // Wrapping the view intent in a chooser makes the user pick an app each time; with
                // a null title the system's default chooser title is shown.
                loginContext.startActivity(Intent.createChooser(accountIntent, null));
                break;
            case 2:
                wm_MuseActivity muse = (wm_MuseActivity) target;
                muse.launchActivity(muse,
                                    wm_SubscribeActivity.class,
                                    0);
                break;
            case 3:
                Context forgotContext = (wm_PasswordForgotActivity) target;
                /* Open the account page in a browser. */
                Intent forgotIntent = new Intent();
                forgotIntent.setAction(Intent.ACTION_VIEW);
                forgotIntent.setData(Uri.parse("https://myaccount.notes.example"));
                forgotContext.startActivity(Intent.createChooser(forgotIntent, null));
                break;
            case 4:
                // Closes the table screen outright instead of launching anything.
                Activity table = (wm_TableActivity) target;
                table.finish();
                break;
            case 5:
                wm_AccountMoreActivity more = (wm_AccountMoreActivity) target;
                more.launchActivity(more,
                                    wm_AccountDeleteActivity.class,
                                    0);
                break;
            case 6:
                wm_Tablet_EditorMuseView muse2 =
                    (wm_Tablet_EditorMuseView) target;
                // Both the delegate and what it returns are checked, so with no editor fragment
                // behind it the click does nothing; the returned FragmentRef must be a
                // TabletEditorFragment or the cast throws.
                if(muse2.delegate != null &&
                    muse2.delegate.get() != null) {
                    FragmentRef ref = muse2.delegate.get();
                    ((TabletEditorFragment) ref).dismissPopup();
                }
                break;
            case 7:
                SeededArrayList seededArrayList = (SeededArrayList) target;
                GroupManager groupManager = GroupManager.getInstance();
                // Saves the list's group ids through the shared GroupManager, passing a new
                // SettingsHandler built from 21.
                SettingsHandler handler = new SettingsHandler(21);
                groupManager.saveGroupGuids(seededArrayList, handler);
                break;
            case 8:
                VersionHistoryAdapter historyAdapter =
                    (VersionHistoryAdapter) target;
                Fragment historyFragment = historyAdapter.fragment;
                // requireActivity throws IllegalStateException when the fragment is detached, so
                // the click does nothing unless the history fragment is still added.
                if(historyFragment.isAdded()) {
                    wm_Tablet_HistoryActivity historyActivity =
                        (wm_Tablet_HistoryActivity)
                        historyFragment.requireActivity();
                    /* Launch the tablet subscription activity. */
                    historyActivity.startActivityWithClass(historyActivity,
                        wm_Tablet_SettingsSubscribeActivity.class, 0);
                }
                break;
            case 9:
                MoreFragment moreFragment = (MoreFragment) target;
                // Same guard as above: if the settings fragment is detached, the click does
                // nothing.
                if(moreFragment.isAdded()) {
                    wm_Tablet_SettingsActivity parent =
                        (wm_Tablet_SettingsActivity)
                        moreFragment.requireActivity();
                    /* Reuse the delete account fragment if it already exists. */
                    parent.dataFragment = (DeleteAccountFragment)
                        parent.fragmentManager.findFragmentByTag(
                            parent.getString(R.string.delete_account));
                    // A new fragment replaces whatever fills the content layout and is pushed on
                    // the back stack under the same string as its tag, so Back returns to the
                    // previous page with the reverse slide animations.
                    if(parent.dataFragment == null) {
                        parent.dataFragment = new DeleteAccountFragment();
                        parent.fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.wm_tablet_anim_rightin,
                                R.anim.wm_tablet_anim_leftout,
                                R.anim.wm_tablet_anim_leftin,
                                R.anim.wm_tablet_anim_rightout
                            )
                            .replace(R.id.content_layout, parent.dataFragment,
                                parent.getString(R.string.delete_account))
                            .addToBackStack(parent.getString(
                                R.string.delete_account))
                            .commit();
                    } else {
                        // An existing fragment found by tag is only shown again, with no new back
                        // stack entry.
                        parent.fragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .show(parent.dataFragment).commit();
                    }
                }
                break;
            default:
                wm_Tablet_TableActivity table2 =
                    (wm_Tablet_TableActivity) target;
                // Any kind of 10 or more, and any negative kind, lands here.
                table2.handleDialogClick();
                break;
        }
    }
}

/*
 * Handles button taps on phone and tablet screens, with the mode chosen at construction deciding
 * which small action runs on target. Most branches close or pop a screen, open the subscribe page,
 * or hand an account request to IdentityProvider's main provider with a callback that reports back
 * to the owning fragment or activity. The format branch saves three switches in SheetDatabase
 * before reformatting the open sheet, and the delete-account branch asks for confirmation first.
 * Fragment branches check isAdded before calls that need an attached fragment, and popBack applies
 * the same guard to back-stack pops.
 */
package androidx.navigation;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.identity.IdentityProvider;
import app.settings.InviteResultCallback;
import app.sync.SheetDatabase;
import app.ui.DialogClickListener2;
import app.ui.ExportImageSettingsAdapter;
import app.ui.GroupSelectorDialog;
import app.ui2.DeleteAccountAdapter;
import app.ui2.DeleteAccountFragment;
import app.ui2.ExportSettingsFragment;
import app.ui2.FontFragment;
import app.ui2.FormatDialogFragment;
import app.ui2.GroupIconDialogFragment;
import app.ui2.GroupListCallback;
import app.ui2.GroupSelectorFragment;
import app.ui2.InviteCardAdapter;
import app.ui2.InviteFragment;
import app.ui2.LockPasswordFragment;
import app.ui2.MoreAdapter;
import app.ui2.MoreFragment;
import app.ui2.SearchResultCallback;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_ExportActivity;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

import pro.renbevio.android.R;

/**
 * Click listener whose mode picks the action; target is the screen, fragment or adapter the view
 * belongs to.
 */
public final class ScreenButtonClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; a mode without a branch makes the tap do nothing.
     */
    public final int mode;
    /**
     * Cast to the mode's type on each click, so mode and target have to be paired correctly when
     * the listener is built.
     */
    public final Object target;

    public ScreenButtonClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 1: {
                // Subscribe button under the export settings.
                ExportImageSettingsAdapter adapter = (ExportImageSettingsAdapter) target;
                // The activity is reached through the adapter and is both the launch source and
                // the object launchActivity is called on.
                adapter.activity.launchActivity(adapter.activity, wm_SubscribeActivity.class, 0);
                return;
            }
            // Closes the folder picker without returning a result.
            case 2:
                ((GroupSelectorDialog) target).dismiss();
                return;
            case 3: {
                // OK on the "account deleted" view returns to the login form.
                wm_LoginActivity activity = (wm_LoginActivity) target;
                // The deleted notice is hidden before the login form is shown, switching views
                // without opening a new screen.
                activity.deleteSuccView.setVisibility(View.GONE);
                activity.loginView.setVisibility(View.VISIBLE);
                return;
            }
            case 4:
                // The search field's close button empties the query.
                ((wm_SearchActivity) target).searchInput.setText("");
                return;
            case 7: {
                // Claims the reward of a used invitation code.
                app.settings.InviteCardAdapter adapter = (app.settings.InviteCardAdapter) target;
                // Only starts the request; InviteResultCallback receives the answer for the
                // settings activity.
                IdentityProvider.getMainProvider().extendActivity(new InviteResultCallback(adapter.activity));
                return;
            }
            case 8: {
                app.settings.SettingsAdapter2 adapter = (app.settings.SettingsAdapter2) target;
                // Same subscribe launch as mode 1, reached through the settings adapter.
                adapter.activity.launchActivity(adapter.activity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 11:
                wm_Tablet_EditorMuseView.showFullScreen((wm_Tablet_EditorMuseView) target);
                return;
            case 12:
                // A tap outside the panel closes the tablet screen.
                ((wm_Tablet_ExportActivity) target).exitWithAnimation();
                return;
            case 13:
                // Modes 13, 20, 22, 23 and 27 go back one entry in the parent fragment manager
                // through popBack.
                popBack((ExportSettingsFragment) target);
                return;
            case 15: {
                // Saves the three options, reformats the open sheet and closes the dialog.
                FormatDialogFragment dialog = (FormatDialogFragment) target;
                boolean removeSpaces = dialog.removeSpacesSwitch.isChecked();
                boolean removeEmptyLines = dialog.removeEmptyLinesSwitch.isChecked();
                boolean insertEmptyLines = dialog.insertEmptyLinesSwitch.isChecked();
                // Each option is stored as "1" or "0" under its own key before the attach check,
                // so the choices persist even when the dialog is detached and no reformat runs.
                SheetDatabase.getInstance().setInfo(removeSpaces ? "1" : "0", "format_remove_spaces");
                SheetDatabase.getInstance().setInfo(removeEmptyLines ? "1" : "0", "format_remove_empty_lines");
                SheetDatabase.getInstance().setInfo(insertEmptyLines ? "1" : "0", "format_insert_empty_lines");
                if (dialog.isAdded()) {
                    wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) dialog.requireActivity();
                    // Without an open editor the options are only saved.
                    if (activity.editorFragment != null && activity.editorFragment.editor != null) {
                        // Same argument order as the phone dialog: remove-empty-lines,
                        // insert-empty-lines, remove-spaces.
                        activity.editorFragment.editor.reformatSpans(removeEmptyLines, insertEmptyLines, removeSpaces);
                    }
                }
                // Called whether or not the dialog was attached.
                dialog.dismissDialog();
                return;
            }
            case 16:
                ((GroupIconDialogFragment) target).dismissDialog();
                return;
            case 17:
                ((GroupSelectorFragment) target).dismissDialog();
                return;
            case 18:
                ((wm_Tablet_HistoryActivity) target).exitWithAnimation();
                return;
            case 19:
                ((wm_Tablet_SettingsActivity) target).exitWithAnimation();
                return;
            case 20:
                popBack((DeleteAccountFragment) target);
                return;
            case 21: {
                // Deletes the account; GroupListCallback hands the result to the fragment.
                DeleteAccountFragment fragment = ((DeleteAccountAdapter) target).settings;
                // The loading view is shown before the request starts, and nothing in this branch
                // hides it again.
                fragment.loadingView.setVisibility(View.VISIBLE);
                IdentityProvider.getMainProvider().cancelAccount(new GroupListCallback(0, fragment));
                return;
            }
            case 22:
                popBack((FontFragment) target);
                return;
            case 23:
                popBack((InviteFragment) target);
                return;
            case 24: {
                InviteFragment fragment = ((InviteCardAdapter) target).owner;
                // Tablet counterpart of mode 7: the same extendActivity request, with
                // SearchResultCallback reporting to the invite fragment.
                IdentityProvider.getMainProvider().extendActivity(new SearchResultCallback(fragment));
                return;
            }
            case 25:
                ((wm_Tablet_SettingsLockPasswordActivity) target).exitWithAnimation();
                return;
            // The lock password fragment does its own back step instead of using popBack.
            case 26:
                ((LockPasswordFragment) target).goBack();
                return;
            case 27:
                popBack((MoreFragment) target);
                return;
            case 28: {
                // Asks first; DialogClickListener2 kind 9 opens the delete account page.
                MoreFragment fragment = ((MoreAdapter) target).fragment;
                // requireContext throws when the fragment is detached, so the confirmation is only
                // built for an attached fragment.
                if (fragment.isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.alert_dialog_theme);
                    builder.setMessage(R.string.delete_account);
                    builder.setPositiveButton(R.string.ok, new DialogClickListener2(9, fragment));
                    // A null listener means cancel just closes the dialog.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Shared by the fragments whose back button removes one back-stack entry; a tap on a detached
     * fragment is ignored.
     */
    private static void popBack(androidx.fragment.app.Fragment fragment) {
        // getParentFragmentManager throws once the fragment is detached.
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }
}

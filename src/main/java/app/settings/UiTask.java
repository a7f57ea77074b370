/*
 * Runs on the UI to apply the result of a lock-password request or an editor text selection,
 * choosing its action by `kind`. Kind 0 acts on wm_ChangeLockPasswordActivity, kind 1 selects and
 * scrolls text in wm_Editor, and any other kind acts on a LockPasswordFragment. `target` is cast
 * to the class the kind expects, so a mismatched pair throws ClassCastException. For the password
 * kinds, flag true means success and stores the password. Status 405 shows inline helper text, and
 * any other failure sets SyncManager offline and shows an error dialog.
 */
package app.settings;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.editor.wm_Editor;

import pro.renbevio.android.R;

import app.sync.SyncManager;
import app.sync.AccountManager;
import app.ui2.DialogCloseListener;
import app.ui2.LockPasswordFragment;
import app.ui2.ResetPasswordClickListener;

public final class UiTask implements Runnable {

    public final int kind;


    public final String text;
        public final boolean flag;

        public final int position;

        public final Object target;

    public UiTask(Object target, boolean flag, String text, int position, int kind){
        this.kind = kind;
         this.target = target;
         this.flag = flag;
         this.text = text;
         this.position = position;



    }

    /**
     * Shortcut constructor for the editor case that always sets kind 1.
     */
    public UiTask(wm_Editor target, int position, String text, boolean flag){
        this.kind = 1;
         this.target = target;
         this.position = position;
         this.text = text;
         this.flag = flag;
    }

        @Override
        public void run() {
            int i=position;
            String s = text;
            boolean b = flag;
    switch (kind){

        case 0:
        // The progress bar is hidden before branching, so it stops in every outcome.
        wm_ChangeLockPasswordActivity activity = (wm_ChangeLockPasswordActivity)target;
        var code = wm_ChangeLockPasswordActivity.defaultCode;
        activity.progressBar.setVisibility(View.INVISIBLE);
        if (b){
            // The password is stored only on success, and only then is the screen closed.
            AccountManager.getInstance().setLockPassword(s);
            activity.finish();
        }else{

            if (i==405){
               activity.verificationLayout.setHelperText(activity.getString(R.string.password_error3));

            }else{

                // Every failure except 405 sets wasOffline before the dialog is shown.
                SyncManager.getInstance().wasOffline = true;
                String msg = activity.noLockPassword ? activity.getString(R.string.set_lock_password_err) : activity.getString(R.string.change_password_err);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.alert_dialog_theme);
                builder.setMessage(msg);

                // The OK button uses ChangePasswordClickListener in mode 1, which finishes the
                // activity.
                builder.setPositiveButton(activity.getResources().getString(R.string.ok), new ChangePasswordClickListener(activity,1));
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DismissClickListener(7));
                builder.show();


                return;

            }


        }

            break;

        case 1:
            wm_Editor editor = (wm_Editor) target;
            var code1 = wm_Editor.DEFAULT_FLAGS;
            // Selects text.length() characters starting at position; for example, position 10 with
            // text "abc" selects 10 to 13. A null text throws NullPointerException here.
            editor.setSelectionSafe(i,  i + s.length());
            editor.requestFocus();
            editor.anchorAtStart  = b;
            editor.scrollToSelection();
            break;

        default:
            // Reached for any kind other than 0 and 1. It mirrors the activity flow: hide the
            // loading view, then store the password and go back on success. On failure it shows
            // helper text for 405, or sets the offline flag and shows a dialog whose OK button
            // uses ResetPasswordClickListener in mode 1.
            LockPasswordFragment fragment = (LockPasswordFragment) target;
            fragment.loadingView.setVisibility(View.INVISIBLE);
            if (b){
                AccountManager.getInstance().setLockPassword(s);
                fragment.goBack();
            }else{

                if (i==405){
                    fragment.verificationLayout.setHelperText(fragment.getString(R.string.password_error3));

                }else{

                    SyncManager.getInstance().wasOffline = true;
                 String msg = fragment.noLockPassword ? fragment.getString(R.string.set_lock_password_err) : fragment.getString(R.string.change_password_err);
                    // requireContext throws IllegalStateException if the fragment is no longer
                    // attached when this task runs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(),R.style.alert_dialog_theme);
                    builder.setMessage(msg);

                    builder.setPositiveButton(fragment.getResources().getString(R.string.ok),  new ResetPasswordClickListener(fragment,1));
                    builder.setNegativeButton(fragment.getResources().getString(R.string.cancel), new DialogCloseListener(10));
                    builder.show();


                    return;

                }


            }
            break;



    }
        }
    }

/*
 * Runs table screen actions on the UI thread, chosen by mode. Mode 0 closes the table, mode 1
 * slides the panel in, and any other mode asks whether to discard unsaved changes. TableRequest
 * posts mode 0 to close and mode 2 when the table has changed.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AlertDialog;

import app.ui.DialogClickListener2;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public final class TableRunnable implements Runnable {
    private final wm_Tablet_TableActivity activity;
    private final int mode;

    public TableRunnable(wm_Tablet_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                onActivityFinish();
                break;
            case 1:
                onToolbarTooltip();
                break;
            default:
                onShowSaveDialog();
                break;
        }
    }

    private void onActivityFinish() {
        activity.closeTable();
    }

    private void onToolbarTooltip() {
        // Animates the panel's top margin from the screen height down to 0 over 200 ms, so the
        // panel slides in from the bottom edge. The update listener needs the int values.
        ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0).setDuration(200);
        // Each frame goes to TopMarginAnimatorListener mode 0, and the animator's start and end
        // events go to TableActivityAnimatorListener mode 0.
        TopMarginAnimatorListener l = new TopMarginAnimatorListener(activity, 0);
        animator.addUpdateListener(l);
        TableActivityAnimatorListener l2 = new TableActivityAnimatorListener(activity, 0);
        animator.addListener(l2);
        AnimatorSet set = new AnimatorSet();
        // An AnimatorSet hands its interpolator to its child animators, so the slide eases in and
        // out.
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(animator);
        set.start();
    }

    private void onShowSaveDialog() {
        // The dialog has an empty title and shows only the warning message.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle("").setMessage(activity.getString(R.string.table_save_warn));
        // The negative button, labelled keep, uses DialogCloseListener 16. The positive button,
        // labelled discard, uses DialogClickListener2 10 for this activity.
        DialogCloseListener listener2 = new DialogCloseListener(16);
        alert.setNegativeButton(R.string.table_btn_keep, listener2);
        DialogClickListener2 listener = new DialogClickListener2(10, activity);
        alert.setPositiveButton(R.string.table_btn_discard, listener);
        alert.show();
    }
}

/*
 * Runs one of two editor actions chosen by mode. Modes 0 and 1 both ask the input method service
 * to show the soft keyboard for the activity's editor, and every other mode sets the export_failed
 * string flag on the activity with the value true.
 */
package app.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public final class EditorTaskRunnable implements Runnable {
    public final int mode;
    public final wm_EditorActivity activity;

    public EditorTaskRunnable(wm_EditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        wm_EditorActivity activity = this.activity;
        switch (mode) {
            case 0:
                int MSG_SET_LOCKED_VIEW_VISIBLE_DONE = wm_EditorActivity.DEFAULT_FLAG;
                activity.getClass();

                // The input method service comes from the application instance, not the activity,
                // and showSoftInput gets flags 0, so the keyboard is requested with no extra
                // options.
                InputMethodManager imm3 = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm3.showSoftInput(activity.editor, 0);
                return;
            case 1:
                int MSG_SET_LOCKED_VIEW_VISIBLE_DONE2 = wm_EditorActivity.DEFAULT_FLAG;
                activity.getClass();

                InputMethodManager imm2 = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm2.showSoftInput(activity.editor, 0);
                return;
            default:
                int MSG_SET_LOCKED_VIEW_VISIBLE_DONE3 = wm_EditorActivity.DEFAULT_FLAG;
                activity.setFlag(R.string.export_failed, true);
        }
    }
}

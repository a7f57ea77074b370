/*
 * Deferred editor focus task posted for an editor fragment. Kind 0 asks the application's input
 * method manager to show the soft keyboard for the editor. Any other kind focuses the editor and,
 * when it holds text, posts a follow-up runnable 100 ms later.
 */
package app.ui2;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import co.renbevio.android.wm_Application;

public final class DelayedFocusRunnable implements Runnable {
    public final int kind;
    public final TabletEditorFragment fragment;
    public DelayedFocusRunnable(TabletEditorFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            InputMethodManager imm = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(fragment.editor, 0);
            break;
        }
        default: {
        	fragment.focusView(fragment.editor);
        	// The length is the position just past the last character, and it is passed to an
        	// EditorActionRunnable of kind 1. An empty editor (length 0) schedules no follow-up.
        	int selectionPosition = fragment.editor.length();
			if (selectionPosition > 0) {
				Runnable selectRunnable = new app.ui2.EditorActionRunnable(fragment, selectionPosition, 1);
				fragment.editor.postDelayed(selectRunnable, 100);
			}
            break;
        }
        }
    }
}

/*
 * Runnable that, by mode, opens the soft keyboard for the search field (mode 0), shows the style
 * popup anchored on the AI menu button (mode 1), or opens the keyboard for the AI input (any other
 * mode).
 */
package app.editor.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.wm_Application;

public final class ShowKeyboardTask implements Runnable {
    public final int mode;
    public final wm_KeyboardView keyboardView;

    public ShowKeyboardTask(wm_KeyboardView keyboardView, int mode) {
        this.mode = mode;
        this.keyboardView = keyboardView;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // InputMethodManager comes from the application instance. showSoftInput with flags
                // 0 requests the keyboard for that view, and its boolean result is ignored.
                InputMethodManager imm = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.keyboardView.searchEditText, 0);
            }
            case 1 -> {
                keyboardView.showStylePopup(this.keyboardView.aiMenuButton);
            }
            // Mode 2 and the default branch make the same call.
            case 2 -> {
                InputMethodManager imm = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.keyboardView.aiInputView, 0);
            }
            default -> {
                InputMethodManager imm = (InputMethodManager) wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this.keyboardView.aiInputView, 0);
            }
        }
    }
}

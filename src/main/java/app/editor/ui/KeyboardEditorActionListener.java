/*
 * Sends the AI message when the input reports IME action 6 (EditorInfo.IME_ACTION_DONE) or the
 * Enter key, key code 66 (KeyEvent.KEYCODE_ENTER).
 */
package app.editor.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import co.renbevio.android.editor.wm_KeyboardView;

public final class KeyboardEditorActionListener implements TextView.OnEditorActionListener {
    public final wm_KeyboardView keyboardView;

    public KeyboardEditorActionListener(wm_KeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is null when the action comes from the soft keyboard
        if (actionId == 6 || (event != null && event.getKeyCode() == 66)) {
            // For a hardware Enter only ACTION_DOWN sends, so the matching ACTION_UP does not send
            // a second time; both are still consumed by returning true.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                this.keyboardView.sendAiMessage();
            }
            return true;
        }
        return false;
    }
}

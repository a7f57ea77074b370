package app.editor.ui;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * The input connection the editors hand to the soft keyboard. A keyboard deleting the single
 * character before the cursor is turned into a DEL key press, so the editor's own onKeyDown
 * handling of deletes runs for soft keyboards too. mode is 0 for wm_Editor and 1 for
 * SpanEditText.
 */
public final class EditorInputConnection extends InputConnectionWrapper {
    public final int mode;

    public EditorInputConnection(InputConnection target, boolean mutable, int mode) {
        super(target, mutable);
        this.mode = mode;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (beforeLength == 1 && afterLength == 0) {
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}

/*
 * Applies one deferred change to a wm_EditorActivity, chosen by mode. Mode 0 closes the keyboard
 * view's AI input and then acts on code: 2 resets the AI mode, 3 switches to brainstorm mode with
 * its icon, and other codes only close the input. Any other mode passes code to setFontSize as the
 * new size.
 */
package app.ui;

import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_KeyboardView;

import pro.renbevio.android.R;

public final class EditorRunnable implements Runnable {
    public final int mode;
    public final wm_EditorActivity activity;
    public final int code;

    public EditorRunnable(wm_EditorActivity activity, int code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
    }

    public final void run() {
        int mode = this.mode;
        int code = this.code;
        wm_EditorActivity activity = this.activity;
        switch (mode) {
            case 0:
                wm_KeyboardView keyboardView = activity.keyboardView;
                // The AI-input and expanded flags are cleared, and showAiInput(false) is called,
                // for every code before the code is checked.
                keyboardView.isAiInputActive = false;
                keyboardView.isExpanded = false;
                keyboardView.showAiInput(false);
                if (code == 2) {
                    keyboardView.resetAiMode();
                    return;
                } else if (code == 3) {
                    // Brainstorm mode is recorded in the flag first, then the AI menu button's
                    // image is swapped to the brainstorm drawable to match.
                    keyboardView.isBrainstormMode = true;
                    keyboardView.aiMenuButton.setImageDrawable(ResourcesCompat.getDrawable(keyboardView.getResources(), R.drawable.brainstorm, null));
                    return;
                } else {
                    return;
                }
            default:
                int defaultValue = wm_EditorActivity.defaultValue;
                activity.setFontSize(code);
                return;
        }
    }
}

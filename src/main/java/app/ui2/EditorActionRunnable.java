/*
 * Runs one of several editor-related actions chosen by mode, using value as its argument. Mode 0
 * closes the AI input on the main activity's keyboard view, mode 1 moves the editor selection to
 * value and mode 2 sets the font size to value. Any other mode treats value as a width and
 * recomputes the shared image width limit.
 */
package app.ui2;

import androidx.core.content.res.ResourcesCompat;

import app.sync.DisplayUtils;

import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import markdown.ImageRef;

import pro.renbevio.android.R;

public final class EditorActionRunnable implements Runnable {
    public final int mode;
    public final TabletEditorFragment owner;
    public final int value;

    public EditorActionRunnable(TabletEditorFragment owner, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // The cast requires the owner fragment to be hosted by wm_Tablet_MainActivity; any
                // other host throws ClassCastException.
                wm_Tablet_MainActivity ma = (wm_Tablet_MainActivity) this.owner.requireActivity();

                // With no keyboard view, mode 0 does nothing.
                if (ma.keyboardView != null) {
                    ma.keyboardView.isAiInputActive = false;
                    ma.keyboardView.isExpanded = false;

                    // In every case the AI input is first hidden and its flags cleared. Value 2
                    // then also resets the AI mode, and value 3 switches to brainstorm mode with
                    // the matching menu icon. Other values only hide.
                    ma.keyboardView.showAiInput(false);

                    if (this.value == 2) {
                        ma.keyboardView.resetAiMode();
                    } else if (this.value == 3) {
                        ma.keyboardView.isBrainstormMode = true;
                        ma.keyboardView.aiMenuButton.setImageDrawable(ResourcesCompat.getDrawable(
                                ma.keyboardView.getResources(), R.drawable.brainstorm, null));
                    }
                }
                break;
            }
            case 1: {
                // Value is used as the new cursor position in the editor.
                this.owner.editor.setSelection(this.value);
                break;
            }
            case 2: {
                this.owner.setFontSize(this.value);
                break;
            }
            default: {
                wm_Editor editor = this.owner.editor;
                // A read-only editor leaves the limit untouched. UNSET_VALUE is static, so it applies to
                // every image. For example, a value of 1200 with 40px padding on each side and
                // 80dp at density 2 (160px) gives 960.
                if (!editor.readOnly) {
                    // Content width minus the editor's padding and a fixed margin
                    int paddingLeft = editor.getPaddingLeft();
                    ImageRef.UNSET_VALUE = this.value - paddingLeft - editor.getPaddingRight()
                            - DisplayUtils.dpToPx(80.0f, true);
                    // Runs after the static limit is written, so that the refreshed spans see the
                    // new value.
                    editor.refreshSpans();
                }
                break;
            }
        }
    }
}

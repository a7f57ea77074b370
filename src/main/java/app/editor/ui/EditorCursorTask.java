/*
 * Runnable that either collapses the editor's selection to a stored position or toggles a heading
 * there, chosen by mode.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

public final class EditorCursorTask implements Runnable {
    public final int mode;
    public final int position;
    public final wm_Editor editor;

    public EditorCursorTask(wm_Editor editor, int lastInsertionPosition, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.position = lastInsertionPosition;
    }

    @Override
    public void run() {
        // Modes 0, 1 and 2 all put the caret at position with an empty selection; every other
        // mode, including negatives, calls toggleHeading instead.
        switch (mode) {
            case 0 -> {
                editor.setSelectionSafe(position, position);
            }
            case 1 -> {
                editor.setSelectionSafe(position, position);
            }
            case 2 -> {
                editor.setSelectionSafe(position, position);
            }
            default -> {
                editor.toggleHeading(position);
            }
        }
    }
}

/*
 * Sets the editor's selection and then inserts markdown text, in that order, so insertMarkdown
 * runs after the selection is in place; forceUpdate is passed through unchanged.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

public final class EditorApplyTask implements Runnable {
    public final wm_Editor editor;
    public final int selectionStart;
    public final int selectionEnd;
    public final String text;
    public final boolean forceUpdate;

    public EditorApplyTask(wm_Editor editor, int selectionStart, int selectionEnd, String text, boolean forceUpdate) {
        this.editor = editor;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.text = text;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        this.editor.setSelectionSafe(this.selectionStart, this.selectionEnd);
        this.editor.insertMarkdown(this.text, this.forceUpdate);
    }
}

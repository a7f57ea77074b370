/*
 * Finishes a highlight change on the editor. Id 0 applies the given color while visible, or else
 * restores the cursor and the editor's own highlightColor, then restyles and hides the keyboard.
 * Any other id restyles, optionally moves the caret, and sends the content to the listener's
 * applyStyle.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

public final class HighlightTask implements Runnable {
    public final int taskId;
    public final wm_Editor editor;
    public final boolean visible;
    public final int color;

    public HighlightTask(wm_Editor editor, boolean bl, int n, int n2) {
        this.taskId = n2;
        this.editor = editor;
        this.visible = bl;
        this.color = n;
    }

    @Override
    public final void run() {
		int n;
		switch (this.taskId) {
			case 0: {
				if (this.visible) {
					this.editor.setHighlightColor(this.color);
				} else {
					this.editor.setCursorVisible(true);
					this.editor.setHighlightColor(this.editor.highlightColor);
				}
				this.editor.restyleVisibleText();
				if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
					((EditorListener)this.editor.listenerRef.get()).hideKeyboard();
				}
				return;
			}
			default: {
				this.editor.restyleVisibleText();
				if (this.visible) {
					this.editor.cursorMoved = false;
					// Here color holds a text offset, clamped to the content before the caret
					// collapses there.
					n = wm_Editor.clampToContent(this.color, this.editor.content);
					this.editor.setSelectionSafe(n, n);
				}
				if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
					((EditorListener)this.editor.listenerRef.get()).applyStyle(this.editor.content);
				}
				return;
			}
		}
    }
}

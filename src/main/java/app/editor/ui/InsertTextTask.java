/*
 * Forwards a position and text, with the editor's sheet guid and content, to the listener's
 * insertSpan. Id 0 calls it directly; any other id first clears the editor's focus.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

public final class InsertTextTask implements Runnable {
    public final int taskId;
    public final wm_Editor editor;
    public final int position;
    public final String text;

    public InsertTextTask(wm_Editor editor, String str, int n, int n2) {
        this.taskId = n2;
        this.editor = editor;
        this.text = str;
        this.position = n;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Skipped when the weak reference is absent or cleared, so the insertion is
                // dropped without error.
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).insertSpan(position, text, this.editor.sheet.guid, this.editor.content);
                }
                return;
            default:
                this.editor.clearFocus();
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).insertSpan(position, this.text, this.editor.sheet.guid, this.editor.content);
                }
        }
    }
}

/*
 * Inserts a suggestion's text at its start offset through the listener's insertSpan, passing the
 * editor's sheet guid and content. Unlike InsertTextTask, id 0 is the branch that clears focus
 * first, and any other id inserts without touching focus.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

public final class SuggestionTask implements Runnable {
    public final int taskId;
    public final wm_Editor editor;
    public final CheckboxRegion suggestion;

    public SuggestionTask(wm_Editor editor, CheckboxRegion suggestion, int n) {
        this.taskId = n;
        this.editor = editor;
        this.suggestion = suggestion;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                this.editor.clearFocus();
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).insertSpan(suggestion.start, suggestion.text, this.editor.sheet.guid, this.editor.content);
                }
                return;
            }
            default: {
                // Nothing runs when the listener reference is missing or its referent is gone.
                if (this.editor.listenerRef != null && this.editor.listenerRef.get() != null) {
                    ((EditorListener)this.editor.listenerRef.get()).insertSpan(suggestion.start, suggestion.text, this.editor.sheet.guid, this.editor.content);
                }
            }
        }
    }

}

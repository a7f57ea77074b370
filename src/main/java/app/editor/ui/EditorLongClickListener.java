/*
 * Long-click handler: while the editor's inspecting flag is set, it clears the flag and consumes
 * the event; otherwise it returns false so the default long-click behaviour still runs.
 */
package app.editor.ui;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;

public final class EditorLongClickListener implements View.OnLongClickListener {
    public final wm_Editor editor;

    public EditorLongClickListener(wm_Editor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.editor.inspecting) {
            this.editor.inspecting = false;
            return true;
        }
        return false;
    }
}

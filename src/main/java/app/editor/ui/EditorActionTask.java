/*
 * Posted callback that removes from the editor the block referenced by the PageSpan's source.alt
 * value; task id 0 and every other id make the same removeBlock call.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

import app.span.PageSpan;

public final class EditorActionTask implements Runnable {
    public final int taskId;
    public final wm_Editor editor;
    public final PageSpan action;

    public EditorActionTask(wm_Editor editor, PageSpan pageSpan, int n) {
        this.taskId = n;
        this.editor = editor;
        this.action = pageSpan;
    }

    @Override
    public final void run() {
        switch(this.taskId) {
            case 0: {
                this.editor.removeBlock(this.action.source.alt);
                return;
            }
        } this.editor.removeBlock(this.action.source.alt);
    }
}

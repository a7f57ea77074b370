package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

/**
 * Runs the editor's refreshRange for start..end on the main thread.
 */
public final class UpdateRangeTask implements Runnable {
    public final wm_Editor editor;
    public final int start;
    public final int end;

    public UpdateRangeTask(wm_Editor editor, int start, int end) {
        this.editor = editor;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        this.editor.refreshRange(this.start, this.end);
    }
}

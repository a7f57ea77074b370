package androidx.window.area;

import app.editor.ui.ChunkedTextTask;
import app.sync.TaskRunner;

import co.renbevio.android.editor.wm_Editor;

/**
 * Main-thread start of a long text load: the first part goes in at once, the rest follows in
 * chunks from a worker.
 */
public final class ChunkedTextStartRunnable implements Runnable {
    public final wm_Editor editor;
    public final String text;
    public final int firstLength;
    public final int totalLength;

    public ChunkedTextStartRunnable(wm_Editor editor, String text, int firstLength, int totalLength) {
        this.editor = editor;
        this.text = text;
        this.firstLength = firstLength;
        this.totalLength = totalLength;
    }

    @Override
    public void run() {
        editor.setText(text.substring(0, firstLength));
        // positions[0] is the shared cursor the chunk tasks advance.
        int[] positions = new int[]{firstLength};
        TaskRunner.execute(null, new ChunkedTextTask(editor, positions, totalLength, text));
    }
}

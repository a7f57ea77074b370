package androidx.window.area;

import app.editor.ui.ChunkedTextTask;
import app.sync.TaskRunner;

import co.renbevio.android.editor.wm_Editor;

/**
 * Main-thread start of a long text load: the first part goes in at once, the rest follows in
 * chunks from a worker.
 */
public final class ChunkedTextStartRunnable implements Runnable {
    public final wm_Editor a;
    public final String b;
    public final int c;
    public final int d;

    public ChunkedTextStartRunnable(wm_Editor editor, String text, int firstLength, int totalLength) {
        a = editor;
        b = text;
        c = firstLength;
        d = totalLength;
    }

    @Override
    public void run() {
        a.setText(b.substring(0, c));
        // positions[0] is the shared cursor the chunk tasks advance.
        int[] positions = new int[]{c};
        TaskRunner.execute(null, new ChunkedTextTask(a, positions, d, b));
    }
}

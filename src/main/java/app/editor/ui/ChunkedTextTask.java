/*
 * Feeds a long string to the editor in slices of at most 100000 characters. For each slice it
 * posts a BackgroundTask to the "main" TaskRunner queue, then polls until that slice's done flag
 * is set or the editor becomes dirty. It stops when the text is used up or the editor is dirty,
 * then posts EditorTask mode 11.
 */
package app.editor.ui;

import android.os.SystemClock;

import co.renbevio.android.editor.wm_Editor;

import app.sync.TaskRunner;
import app.ui.BackgroundTask;

public final class ChunkedTextTask implements Runnable {
    public final wm_Editor editor;
    /**
     * One-element array shared with each BackgroundTask; run reads index 0 as the next start
     * offset but never writes it.
     */
    public final int[] positions;
    public final int totalLength;
    public final String text;

    public ChunkedTextTask(wm_Editor editor, int[] positions, int totalLength, String text) {
        this.editor = editor;
        this.positions = positions;
        this.totalLength = totalLength;
        this.text = text;
    }

    @Override
    public void run() {
        wm_Editor ed;
        int CHUNK_SIZE = 100000;
        do {
            ed = this.editor;
            if (this.positions[0] >= this.totalLength) {

                break;
            }
            int start = this.positions[0];
            // Example with totalLength 250000: the slices are 0–100000, then 100000–200000, then
            // 200000–250000, because Math.min clamps the last end.
            int end = Math.min(start + CHUNK_SIZE, this.totalLength);
            String chunk = this.text.substring(start, end);

            // A fresh flag is made for each slice, so a flag from an earlier slice cannot end this
            // wait.
            final boolean[] chunkDone = new boolean[1];
            TaskRunner.execute("main", new BackgroundTask(editor, chunk, positions, chunkDone, 3));

            // Polls every 100 ms. A dirty editor ends both this wait and the outer loop.
            while (!chunkDone[0] && !editor.isDirty) {
                SystemClock.sleep(100);
            }
        } while (!ed.isDirty);
        // After a full, undisturbed load, waits 2 s before posting EditorTask mode 11. EditorTask
        // is posted even when loading stopped early.
        if (!ed.isDirty) {
            SystemClock.sleep(2000);
        }
        TaskRunner.execute("main", new EditorTask(ed, 11));
    }
}

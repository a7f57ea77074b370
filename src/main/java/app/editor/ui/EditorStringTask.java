/*
 * Runnable that delivers a string to the editor, chosen by mode: mode 0 inserts markdown without
 * the force flag, mode 1 hands the text to an ActionRunnable, and every other mode inserts with
 * the force flag.
 */
package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

import app.span.NumberMarginSpan;
import app.sync.TaskRunner;
import app.ui.ActionRunnable;

public final class EditorStringTask implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    public final String text;

    public EditorStringTask(wm_Editor editor, String text, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                editor.insertMarkdown(text, false);
            }
            case 1 -> {
                // Mode 1 records whether the selection is inside a span and whether the list span
                // at the selection start is a code block, then posts both flags with the text to a
                // TaskRunner queue named null.
                boolean hadSelection = editor.isSelectionInsideSpan();
                boolean isCodeBlock = false;

                // findListSpanAt may return null; isCodeBlock then stays false. A span counts as a
                // code block when its text ends with "codeblock".
                NumberMarginSpan listSpan = editor.findListSpanAt(editor.getSelectionRange().start);
                if (listSpan != null && listSpan.text.endsWith("codeblock")) {
                    isCodeBlock = true;
                }

                TaskRunner.execute(null, new ActionRunnable(editor, text, isCodeBlock, hadSelection));
            }
            case 2 -> {
                editor.insertMarkdown(text, true);
            }
            default -> {
                editor.insertMarkdown(text, true);
            }
        }
    }
}

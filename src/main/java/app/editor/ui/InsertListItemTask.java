package app.editor.ui;

import co.renbevio.android.editor.wm_Editor;

/**
 * Runs insertListItem again on the main thread, after the block span in its way was removed.
 */
public final class InsertListItemTask implements Runnable {
    public final wm_Editor editor;
    public final String key;
    public final String listToken;
    public final int insertionPoint;
    public final int indentLevel;

    public InsertListItemTask(wm_Editor editor, String key, String listToken, int insertionPoint, int indentLevel) {
        this.editor = editor;
        this.key = key;
        this.listToken = listToken;
        this.insertionPoint = insertionPoint;
        this.indentLevel = indentLevel;
    }

    @Override
    public void run() {
        this.editor.insertListItem(this.insertionPoint, this.key, this.listToken, this.indentLevel);
    }
}

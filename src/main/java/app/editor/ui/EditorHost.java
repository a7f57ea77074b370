package app.editor.ui;

/**
 * The editor view as UndoHistory sees it: undo and redo read and replace text through it, move
 * the selection, and report each applied step and each history change back to it.
 */
public interface EditorHost {

    /** The text between start and end. */
    String textBetween(int start, int end);

    /** Replaces start..end with text. False when the editor refuses the change. */
    boolean applyTextChange(int start, int end, String text);

    void setSelection(int start, int end);

    /** Called after a history step has replaced start..end. */
    void refreshRange(int start, int end);

    /** Called whenever the history changes, so undo and redo states can be shown again. */
    void refreshListener();
}

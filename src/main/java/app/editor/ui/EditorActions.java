package app.editor.ui;

/**
 * Shared interface representing the core actions of the editor.
 */
public interface EditorActions {
    // --- Core Text Manipulation ---
    void runAi(String type);

    void copyText(String text);

    void deleteSelection();

    void insertLink(String text, String url, String title);

    void insertText(String label);

    void setStyle(String style);

    // --- Cursor & Selection ---
    void selectAll();

    void clearSelection();

    boolean hasSelection();

    void goToStart();

    // --- View & Layout ---
    void validate();

    void justifyText();

    void zoomIn();

    // --- Edit History ---
    void undo();

    /**
     * Callers can use canUndo and canRedo to check that undo or redo has something to apply before
     * calling it.
     */
    boolean canUndo();

    void redo();

    boolean canRedo();

    // --- System Integration ---
    void paste();

    void save();

    // --- State & Lifecycle ---
    boolean isEditing();

    boolean isReadOnly();

    void refresh2();

    void hideKeyboard2();

    void joinParagraphs();

    void unlockLayout();

    void lockLayout();

    void openMenu();

    void setFontSize2(int fontSize);

    /**
     * isDirty, isEmpty and isOpen only report state.
     */
    boolean isDirty();

    boolean isEmpty();

    boolean isOpen();
}

package app.editor.ui;

/**
 * One step of an UndoHistory: the range start..end and the text that applying the step puts back
 * there, the selection before the change, its kind and when it was made. Building a node appends
 * it after the history's head and makes it the new head.
 */
public final class UndoNode {
    public UndoNode prev;
    public UndoNode next;
    public final int start;
    public int end;
    public String text;
    public final int selectionStart;
    public final int selectionEnd;
    public final int kind;
    public final long timestamp;

    public UndoNode(UndoHistory history, int start, int end, String text, int selectionStart, int selectionEnd, int kind) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.kind = kind;
        this.timestamp = System.currentTimeMillis();
        this.prev = history.head;
        if (history.head != null) {
            history.head.next = this;
        }
        history.head = this;
    }
}

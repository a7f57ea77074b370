/*
 * Records text edits as nodes that each hold a range and the text to swap into it, and replays
 * them through an EditorHost. recordChange appends a node and trims the list; applyEdit swaps one
 * node's text with the editor's and moves head; clear drops every node but head. The isApplying
 * flag keeps edits made during replay from being recorded.
 */
package app.editor.ui;

import java.lang.ref.WeakReference;

/**
 * History as a doubly linked list of UndoNode nodes, where head is the current position. The
 * list is undone by walking back through prev and redone forward through next. The editor is held
 * weakly.
 */
public final class UndoHistory {
    public final WeakReference editorRef;
    public UndoNode head;
    /**
     * True only while applyEdit is changing the editor's text.
     */
    public boolean isApplying;

    public UndoHistory(EditorHost editor) {
        super();
        this.head = null;
        this.isApplying = false;
        this.editorRef = new WeakReference(editor);
        // the node attaches itself to this history
        new UndoNode(this, 0, 0, null, -1, -1, 0);
    }

    public final boolean canUndo() {
        return this.head.prev != null;
    }

    public final boolean canRedo() {
        return this.head.next != null;
    }

    /**
     * Undo applies head and steps head back; redo applies head.next and makes it head. The range
     * gets the node's text and the replaced text goes back into the node, so one node serves both
     * ways. Example: start 5, end 8, text "ab": undo puts "ab" over 5..8, end becomes 7 and text
     * the old three characters; redo swaps back, end 8.
     */
    public final boolean applyEdit(EditorHost editorHost, boolean isUndo) {
        UndoNode targetNode;
        if (isUndo) {
            if (this.head == null || this.head.prev == null) {
                return false;
            }
            targetNode = this.head;
        } else {
            if (this.head == null) {
                return false;
            }
            targetNode = this.head.next;
            if (targetNode == null) {
                return false;
            }
        }
        // Set before the change so any recordChange it triggers is ignored.
        this.isApplying = true;
        String nextText = targetNode.text != null ? targetNode.text : "";
        String currentText = editorHost.textBetween(targetNode.start, targetNode.end);
        if (currentText == null) {
            currentText = "";
        }
        // On failure the node and head stay unchanged and the flag is cleared first.
        if (!editorHost.applyTextChange(targetNode.start, targetNode.end, nextText)) {
            this.isApplying = false;
            editorHost.refreshListener();
            return false;
        }
        targetNode.end = nextText.length() + targetNode.start;
        if (!isUndo) {
            editorHost.setSelection(targetNode.end, targetNode.end);
        } else if (targetNode.selectionStart < 0 || targetNode.selectionEnd < 0) {
            editorHost.setSelection(targetNode.end, targetNode.end);
        } else {
            editorHost.setSelection(targetNode.selectionStart, targetNode.selectionEnd);
        }
        targetNode.text = currentText;
        if (isUndo) {
            this.head = targetNode.prev;
        } else {
            this.head = targetNode;
        }
        editorHost.refreshRange(targetNode.start, targetNode.end);
        this.isApplying = false;
        editorHost.refreshListener();
        return true;
    }

    /**
     * Unlinks every node before and after head but keeps head, so later edits attach to it.
     */
    public final void clear() {
        EditorHost editor = (EditorHost)this.editorRef.get();
        while (this.head.prev != null) {
            UndoNode groupListHost = this.head.prev;
            this.head.prev = groupListHost.prev;
            groupListHost.prev = null;
            groupListHost.next = null;
        }
        while (this.head.next != null) {
            UndoNode groupListHost = this.head.next;
            this.head.next = groupListHost.next;
            groupListHost.prev = null;
            groupListHost.next = null;
        }
        if (editor != null) {
            editor.refreshListener();
        }
    }

    /**
     * Skipped while replaying or once the editor is collected. text must still hold the pre-change
     * content, since slice start..start+oldLength is what undo puts back over
     * start..start+newLength.
     */
    public final void recordChange(CharSequence text, int start, int oldLength, int newLength, int selectionStart, int selectionEnd, int flags) {
        if (!this.isApplying) {
            EditorHost editor = (EditorHost)this.editorRef.get();
            if (editor != null) {
                // a new change drops everything that could be redone
                while (this.head.next != null) {
                    UndoNode groupListHost = this.head.next;
                    this.head.next = groupListHost.next;
                    groupListHost.prev = null;
                    groupListHost.next = null;
                }
                String oldText = text.subSequence(start, start + oldLength).toString();
                // the node attaches itself to this history
                new UndoNode(this, start, start + newLength, oldText, selectionStart, selectionEnd, flags);
                UndoNode oldest;
                UndoNode prev;
                for (oldest = this.head; oldest != null; oldest = prev) {
                    prev = oldest.prev;
                    if (prev == null) {
                        break;
                    }
                }
                if (oldest != null) {
                    int count = 0;
                    // Trimming removes nodes directly after the oldest, so the oldest stays and
                    // the earliest edits go first.
                    for (UndoNode node = oldest.next; node != null; node = node.next) {
                        count++;
                    }
                    // keep at most 1024 entries after the oldest one
                    for (; count > 1024; count--) {
                        UndoNode removed = oldest.next;
                        if (removed == null) {
                            break;
                        }
                        oldest.next = removed.next;
                        UndoNode following = removed.next;
                        if (following != null) {
                            following.prev = oldest;
                        }
                        removed.prev = null;
                        removed.next = null;
                    }
                }
                editor.refreshListener();
                return;
            }
        }
    }

}

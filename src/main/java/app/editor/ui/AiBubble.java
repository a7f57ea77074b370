package app.editor.ui;

/**
 * Background of an AI chat block: its box, where its text runs (textLeft..textRight), whether the
 * reply is still being thought out (showStatus) and whether it is done.
 */
public final class AiBubble {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int textLeft;
    public final int textRight;
    public final boolean showStatus;
    public final boolean done;

    public AiBubble(int left, int top, int right, int bottom, int textLeft, int textRight, boolean showStatus, boolean done) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.textLeft = textLeft;
        this.textRight = textRight;
        this.showStatus = showStatus;
        this.done = done;
    }
}

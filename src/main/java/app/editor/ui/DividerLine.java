package app.editor.ui;

/**
 * A guide line drawn from (startX, startY) to (endX, endY), x relative to the padding start.
 */
public final class DividerLine {
    public final int startX;
    public final int startY;
    public final int endX;
    public final int endY;

    public DividerLine(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}

package app.editor.ui;

/**
 * A rounded background drawn behind a quote, code or comment block or a highlight. bottom grows
 * while the block's lines are laid out.
 */
public final class BlockShape {
    public final int color;
    public final int left;
    public final int top;
    public final int right;
    public int bottom;
    public final int radius;

    public BlockShape(int color, int left, int top, int right, int bottom, int radius) {
        this.color = color;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.radius = radius;
    }
}

package app.editor.ui;

/**
 * A separator line: the band from top to bottom across the text width, with the line at lineY.
 */
public final class BlockSeparator {
    public final int lineY;
    public final int top;
    public final int bottom;

    public BlockSeparator(int lineY, int top, int bottom) {
        this.lineY = lineY;
        this.top = top;
        this.bottom = bottom;
    }
}

package app.editor.ui;

/**
 * The fold icon of a heading or a list run: the block key and the offset it belongs to, and where
 * the icon is drawn.
 */
public final class CheckboxRegion {
    public final String text;
    public final int start;
    public final int x;
    public final int y;

    public CheckboxRegion(String text, int start, int x, int y) {
        this.text = text;
        this.start = start;
        this.x = x;
        this.y = y;
    }
}

package app.editor.ui;

/**
 * A range given by its start and its length, so it covers start..start + length.
 */
public final class TextRange {
    public int start;
    public int length;

    public TextRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

}

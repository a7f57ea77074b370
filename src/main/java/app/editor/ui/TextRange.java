package app.editor.ui;

public final class TextRange {
    public int start;
    public int end;

    public TextRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

}

package app.editor.ui;

/**
 * The icon drawn beside a table: the table's text and its offset in the document, and where the
 * icon is drawn. Tapping it opens that table for editing.
 */
public final class AnchorIcon {
    public final String table;
    public final int position;
    public final int x;
    public final int y;

    public AnchorIcon(String table, int position, int x, int y) {
        this.table = table;
        this.position = position;
        this.x = x;
        this.y = y;
    }
}

package app.editor.ui;

/**
 * A list bullet placed by the restyle pass: the list item's block key and level, the offset of
 * its line, and where its icon is drawn. active marks a folded item (its key is in blockTypes);
 * hasChildren is set when the next bullet is deeper, which lets the item fold.
 */
public final class BulletItem {
    public final String key;
    public final int level;
    public final int position;
    public final int x;
    public final int y;
    public boolean active;
    public boolean hasChildren;

    public BulletItem(String key, int level, int position, int x, int y) {
        this.key = key;
        this.level = level;
        this.position = position;
        this.x = x;
        this.y = y;
    }
}

package app.ui2;

/**
 * Supplies the icon of a tablet settings row; RowConfig keeps one as its value source.
 */
public interface IntValueProvider {
    int getIconResId();
}

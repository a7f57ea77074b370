/*
 * Supplies text on demand; ActionRow keeps two of these per row.
 */
package app.settings;

public interface TextSupplier {
    String get();
}

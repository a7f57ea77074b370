/*
 * Reuses the Markdown writer but keeps the text in memory: save does nothing, and every block
 * starts with one space instead of a blank line.
 */
package export;

public final class MarkdownPlainExporter extends MarkdownExporter2 {

    public MarkdownPlainExporter() {
        super();
    }

    @Override
    public final boolean isPlain() {
        return false;
    }

    @Override
    public final void startBlock(String textAlign, String classes) {
        buffer.append(" ");
    }

    @Override
    public final void save() {
        // Ignored.
    }
}

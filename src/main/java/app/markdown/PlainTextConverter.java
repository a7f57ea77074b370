package app.markdown;

/**
 * Imports a .txt file: every line is kept as written, blank lines included, and no markdown
 * (links, images) inside a line is converted.
 */
public final class PlainTextConverter extends MarkdownConverter {

    @Override
    public boolean isFlagSet(boolean previousEmpty) {
        return false;
    }

    @Override
    public String convertLine(String line, String prevLine, boolean applyInline) {
        return line;
    }
}

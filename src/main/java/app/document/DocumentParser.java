package app.document;

import markdown.AttributedString;
import markdown.MarkdownParser;
import markdown.PlainTextFormatter;
import markdown.RichTextFormatter;

/**
 * Holds the app's shared markdown parsers. parser yields spans for rendering and export; parse
 * turns markdown into its plain text, as used for titles.
 */
public final class DocumentParser {
    public static DocumentParser instance;

    public final MarkdownParser parser = new RichTextFormatter();
    public final PlainTextFormatter plainParser = new PlainTextFormatter();

    public static synchronized DocumentParser getInstance() {
        if (instance == null) {
            instance = new DocumentParser();
        }
        return instance;
    }

    /**
     * The plain text is in the result's text field, with the markup removed.
     */
    public final AttributedString parse(String markdown) {
        synchronized (this.plainParser) {
            return this.plainParser.parseDocument(markdown);
        }
    }
}

package app.text;

import app.document.DocumentParser;
import app.editor.ui.StyledTextAction;
import app.sync.IntHolder;

import markdown.AttributedString;

/**
 * Counts the characters and words of a sheet's markdown the way the exporters see it: markup,
 * comments, deleted text and images are left out (see export.WordCounter).
 */
public final class WordCounter {

    /**
     * Adds the counts of text to characters and words. A limit above 0 stops at the paragraph in
     * which words reaches it; 0 or less counts the whole text.
     */
    public static void count(String text, int limit, IntHolder characters, IntHolder words) {
        AttributedString as = DocumentParser.getInstance().parser.parseDocument(text);
        as.visitBlocks(new StyledTextAction(as, characters, words, limit));
    }
}

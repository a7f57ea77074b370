/*
 * Counts characters and words across the spans of a document, adding into IntHolder counters
 * shared with the caller so that totals accumulate over many emit calls. A span's text is taken
 * from a link's text attribute, from a table's cells joined by newlines, or from the document text
 * with spaces normalised and newlines removed. Ordered-list numbers, comments, deleted text,
 * flagged spans and images add nothing. Word state is local to one call, so a word still open at
 * the end of a span is counted there and never joins the next span.
 */
package export;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sheet.TableDocument;
import app.sync.DisplayUtils;
import app.sync.IntHolder;

import markdown.AttributedString;
import markdown.SpanSink;
import markdown.TextSpan;
import app.util.BoolRef;

// Adds the character and word counts of each visited span and raises the stop flag once the word limit is reached.
public final class WordCounter implements SpanSink {

	public WordCounter(AttributedString state, IntHolder lengthCounter, AtomicBoolean overLimit, IntHolder wordCounter, int limit, BoolRef flags) {
		this.state = state;
		this.lengthCounter = lengthCounter;
		this.overLimit = overLimit;
		this.wordCounter = wordCounter;
		this.limit = limit;
		this.flags = flags;
	}
    public final AttributedString state;
    public final IntHolder lengthCounter;
    public final AtomicBoolean overLimit;
    public final IntHolder wordCounter;
    public final int limit;
    public final BoolRef flags;
	@Override
	public final void emit(TextSpan merged, BoolRef bx) {
		HashMap<String, String> attr = merged.attributes;
		String format = attr.get("format");
		// Text is cut from the whole document text by the span's start and length, before any span
		// kind is checked.
		String source = state.text.toString();
		int start = merged.start;
		String cacheOfText = DisplayUtils.removeAll(DisplayUtils.normalizeSpaces(source.substring(start, merged.length + start)), "\n");
		// List number spans return before any counting, the character count included.
		if ("orderedlistflag".equals(format)) {
			return;
		}
        boolean isComment = "1".equals(attr.get("comment"));
        boolean isDelete = "1".equals(attr.get("delete"));
        boolean isFlag = "1".equals(attr.get("flag"));
        boolean isImage = "1".equals(attr.get("image"));
        boolean isLink = "1".equals(attr.get("link"));
        boolean isTable = "1".equals(attr.get("table"));
        // line breaks inserted between table cells, not counted as characters
        int charCount = 0;
        if (isLink) {
            cacheOfText = attr.get("text");
            if (cacheOfText == null) {
                cacheOfText = "";
            }
        }  else if (isTable) {
            String tableText = attr.get("text");
            // A missing text attribute is parsed as the empty string.
            TableDocument table = new TableDocument(tableText != null ? tableText : "");
            StringBuilder text = new StringBuilder();
            for (int r = 0; r < table.rowCount; r++) {
                for (int c = 0; c < table.columnCount; c++) {
                    if (text.length() > 0) {
                        // Example: a 2 by 2 table with cells "a", "b", "c" and "d" builds
                        // "a\nb\nc\nd", which is 7 characters with charCount 3, so 4 characters
                        // are counted. The newlines still end words, so this also gives 4 words.
                        text.append("\n");
                        charCount++;
                    }
                    text.append(table.getCell(r, c));
                }
            }
            cacheOfText = text.toString();
        }
        // comments, deleted text, flags and images are not counted
        if (isComment || isDelete || isFlag || isImage) {
            return;
        }
        // Adds this span's characters to the running total.
        lengthCounter.value = cacheOfText.length() - charCount + lengthCounter.value;

        boolean isUrl = "url".equals(format);
        // A url span counts as one word whatever its text, while its full length is still added to
        // the characters.
        if (isUrl) {
            wordCounter.value++;
        }
        else {
            // Example: "hi, there" counts 2 words. The comma keeps the first word open until the
            // space ends it, and the last word is closed after the loop.
            boolean inWord = false;
            for (int i = 0; i < cacheOfText.length(); i++) {
                char chInRow = cacheOfText.charAt(i);
                // quotes, bullets, apostrophes, dashes and hyphens neither start nor end a word
                if (chInRow == '\u2018' || chInRow == '\u2019' || chInRow == '\u201c' || chInRow == '\u201d'
                        || chInRow == '\u2022' || chInRow == '\'' || chInRow == '\u2014' || chInRow == '"'
                        || chInRow == '-') {
                    continue;
                }
                if (inWord) {
                    // While a word is running, a CJK character, an emoji, a symbol, a blank or a
                    // cell separator ends it.
                    int charType = Character.getType(chInRow);
                    if (DisplayUtils.isCjk(chInRow) || DisplayUtils.isEmoji(chInRow)
                            || charType == Character.MATH_SYMBOL
                            || charType == Character.CURRENCY_SYMBOL
                            || charType == Character.MODIFIER_SYMBOL
                            || charType == Character.OTHER_SYMBOL
                            || chInRow == '\n' || DisplayUtils.isSpace(chInRow)) {
                        // the running word ends here
                        wordCounter.value++;
                        inWord = false;
                        // A blank or symbol that ended the word is consumed here, while a
                        // character for which isCjk or isEmoji is true falls through to be counted
                        // itself.
                        if (!DisplayUtils.isCjk(chInRow) && !DisplayUtils.isEmoji(chInRow)) {
                            continue;
                        }
                    }
                }
                // a blank starts no word
                if (chInRow == '\n' || DisplayUtils.isSpace(chInRow)) {
                    continue;
                }
                // Up to U+0200, letters, digits and punctuation open or continue a word without
                // adding to the count yet; symbols do not open one.
                if (chInRow <= '\u0200') {
                    if (!DisplayUtils.isCjk(chInRow) && !DisplayUtils.isEmoji(chInRow)) {
                        int charType = Character.getType(chInRow);
                        if (charType != Character.MATH_SYMBOL
                                && charType != Character.CURRENCY_SYMBOL
                                && charType != Character.MODIFIER_SYMBOL
                                && charType != Character.OTHER_SYMBOL) {
                            inWord = true;
                        }
                    }
                    continue;
                }
                // any other character beyond U+0200 is a word of its own
                wordCounter.value++;
                // Example: "ab" followed by a character for which isCjk is true counts 2. That
                // character ends "ab" above and then counts as its own word here.
                if (!inWord) {
                    continue;
                }
                // Reached only while a word is still open, which happens when this character
                // beyond U+0200 did not end the word above; the open word and this character then
                // count as two.
                wordCounter.value++;
                inWord = false;
            }
            if (inWord) {
                wordCounter.value++;
            }
        }
        // A limit of 0 or below disables the check. Once overLimit is set it stays set, since
        // nothing here clears it.
        if (limit > 0 && wordCounter.value >= limit) {
        	overLimit.set(true);
        }
        boolean isFullAfter = overLimit.get();
        // flags mirrors overLimit after each span.
        flags.value = (isFullAfter);
	}

}

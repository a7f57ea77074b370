/*
 * Acts as a SpanSink whose behaviour is fixed by the constructor used and recorded in kind. Kind 0
 * edits a wm_Editor. Ordinary spans have space characters removed from their range. Table spans
 * are rebuilt with each cell reduced to its parsed inline text and inserted back. offset maps span
 * positions to editor positions. Kind 1 hands each paragraph span to a WordCounter, which updates
 * the two IntHolder counters and decides whether emission should stop.
 */
package app.editor.ui;

import android.text.TextUtils;

import co.renbevio.android.editor.wm_Editor;

import app.sheet.TableDocument;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import export.WordCounter;

import markdown.AttributedString;
import markdown.MarkdownParser2;
import markdown.SpanSink;
import markdown.TextSpan;

import app.util.BoolRef;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Processes a parsed text span: either tidies the matching range in the editor
 * or counts the text of a paragraph.
 */
public final class StyledTextAction implements SpanSink {
    public final AttributedString spanText;
    public final Object target;
    public final Object extra;
    public final int kind;
    public final int offset;

    public StyledTextAction(wm_Editor target, int offset, AttributedString spanText, String originalPlainText) {
        kind = 0;
        this.target = target;
        this.offset = offset;
        this.spanText = spanText;
        this.extra = originalPlainText;
    }

    public StyledTextAction(AttributedString spanText, IntHolder textCount, IntHolder markers, int offset) {
        kind = 1;
        this.spanText = spanText;
        this.target = textCount;
        this.extra = markers;
        this.offset = offset;
    }

    @Override
    public void emit(TextSpan span, BoolRef stop) {
        if (kind != 0) {
            final IntHolder textCount = (IntHolder) target;
            final IntHolder markers = (IntHolder) extra;
            final AttributedString text = spanText.subString(span.start, span.length);
            // Only spans with a para attribute other than sep or commentblock are counted.
            // stop.value is then set from the flag WordCounter leaves in isLastParagraph, so it
            // stays false for skipped spans.
            final String attr = span.attributes.get("para");
            final AtomicBoolean isLastParagraph = new AtomicBoolean(false);
            if (attr != null && !"sep".equals(attr) && !"commentblock".equals(attr))
                text.visitRuns(new WordCounter(text, textCount, isLastParagraph, markers, offset, stop));
            stop.value = isLastParagraph.get();
            return;
        }

        final wm_Editor editor = (wm_Editor) target;
        final StringBuilder buffer = spanText.text;
        // originalPlainText is read with span positions, so it has to match spanText index for
        // index. The deletions below change the editor, not this string.
        final String originalPlainText = (String) extra;

        if (!"1".equals(span.attributes.get("table"))) {
            if ("1".equals(span.attributes.get("link")) || "1".equals(span.attributes.get("image"))
                    || "1".equals(span.attributes.get("ai")) || "1".equals(span.attributes.get("ai_confirm")))
                return;
            final String spanType = span.attributes.get("type");
            if (spanType != null && (spanType.endsWith("flag") || "url".equals(spanType) || "code".equals(spanType)))
                return;

            char previousChar, nextChar = 0;

            // Find the first character after the span that is not inside a "flag" run.
            int x = span.start + span.length;
            // If the span ends the text, nextChar stays 0. When every later character is
            // flag-typed, nextChar is the last one read.
            while (x < buffer.length()) {
                nextChar = buffer.toString().charAt(x);

                String type = spanText.getTypeAt(x);
                if (type != null && type.endsWith("flag"))
                    x++;
                else
                    break;
            }
            // Walk the span backwards and drop each matched character unless it sits between
            // two plain Latin-range characters or follows punctuation.
            for (int i = span.start + span.length - 1; i >= span.start; i--) {
                final char currentChar = originalPlainText.charAt(i);
                if (DisplayUtils.isSpace(currentChar)) {
                    int y = i;
                    previousChar = 0;

                    // Walks left past flag-typed characters to find previousChar, stopping at a
                    // space or at a character that is not flag-typed. At i = 0 previousChar stays
                    // 0, so a space at the very start of the text is always deleted.
                    while (y > 0) {
                        y--;
                        previousChar = originalPlainText.charAt(y);

                        String type = spanText.getTypeAt(y);
                        if (type == null || !type.endsWith("flag") || DisplayUtils.isSpace(previousChar))
                            break;
                    }

                    boolean isNextASeparator = nextChar > 0 && nextChar <= 591 && !DisplayUtils.isSeparator(nextChar)
                            && !DisplayUtils.isSpace(nextChar) && (nextChar != '\n');
                    boolean isPreviousASeparator = previousChar > 0 && previousChar <= 591
                            && !DisplayUtils.isSeparator(previousChar) && !DisplayUtils.isSpace(previousChar)
                            && (previousChar != '\n');
                    boolean isPunctuation = ",.;:?!'\"…".indexOf(previousChar) >= 0;

                    if ((!isNextASeparator || !isPreviousASeparator) && !isPunctuation) {
                        editor.deleteRange(offset + i, offset + i + 1);
                        continue;
                    }
                }
                // Only a kept character becomes the next neighbour. A deleted space leaves
                // nextChar as it was.
                nextChar = currentChar;
            }
            return;
        }

        final String string = span.attributes.get("text");
        // A table span with no text attribute, or an empty one, is left as it is.
        if (TextUtils.isEmpty(string))
            return;
        // Deep copy of table.
        TableDocument originalTable = new TableDocument(string);
        TableDocument table = new TableDocument(originalTable.toJson());

        for (int r = 0; r < table.rowCount; r++) {
            for (int c = 0; c < table.columnCount; c++) {
                String cellText = table.getCell(r, c);
                // Replace the cell with the text of its parsed inline markup.
                AttributedString as = MarkdownParser2.getInstance().parseInlineText(cellText, false);
                as.visitReversed(new androidx.navigation.ui.TwoValueCallback(8, as, cellText));
                table.setCell(r, c, as.text.toString());
            }
        }
        // The rebuilt table goes in at the span's start, mapped into the editor by offset.
        editor.insertTable(offset + span.start, table.toJson());
    }
}

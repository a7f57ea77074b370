/*
 * Turns each span of one parsed block into calls on an Exporter, choosing the call from the span's
 * format attribute. Images, links, tables and plain styled text each go to their own writer
 * methods. The handler keeps no state of its own between spans; it reads and updates three shared
 * holders instead. flag is set after a table so that a blank span right after it is dropped,
 * imageFlag records whether the previous span was an image, and lastFormat holds the previous
 * span's format. A table span is expanded in place: its Markdown is parsed into cells, and each
 * cell's paragraphs are parsed again and replayed to the same exporter.
 */
package export;

import android.text.TextUtils;

import androidx.transition.ThreeValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.sheet.TableDocument;
import app.sync.DisplayUtils;

import app.document.DocumentParser;
import markdown.AttributedString;
import markdown.RichTextFormatter;
import markdown.SpanSink;
import markdown.TextSpan;
import app.util.BoolRef;

public final class BlockNodeHandler implements SpanSink {

                /**
                 * The same holder objects are read and written on every call to emit, so their
                 * values carry over from one span to the next; the other arguments stay fixed for
                 * every span of the block.
                 */
                public BlockNodeHandler(Exporter renderer, AtomicBoolean flag, String blockFormat, AtomicReference<String> lastFormat, AttributedString state, String source, AtomicBoolean imageFlag, int depth, boolean hasContent) {
                        this.renderer = renderer;
                        this.flag = flag;
                        this.blockFormat = blockFormat;
                        this.lastFormat = lastFormat;
                        this.state = state;
                        this.source = source;
                        this.imageFlag = imageFlag;
                        this.depth = depth;
                        this.hasContent = hasContent;
                }
                public final Exporter renderer;
                public final AtomicBoolean flag;
                /**
                 * Format of the enclosing block; it is passed to writeImage and writeSpan, and
                 * compared with "orderedlist" to decide whether an image starts its line.
                 */
                public final String blockFormat;
                public final AtomicReference<String> lastFormat;
                /**
                 * Parsed block whose text length decides whether an image or table reaches the end
                 * of the block, while plain span text is cut from source.
                 */
                public final AttributedString state;
                public final String source;
                public final AtomicBoolean imageFlag;
                /**
                 * Nesting depth, passed on only to writeImage.
                 */
                public final int depth;
                /**
                 * Gates plain text spans only; when false, text is dropped while images, links and
                 * tables are still written.
                 */
                public final boolean hasContent;
                @Override
                public final void emit(TextSpan merged, BoolRef bx) {
                        final StringBuilder sbState = state.text;
                        final String sbSource = source;

                        // set after a table; an empty span right after it is skipped
                        final boolean isParaNewLine = flag.get();
                        // Clearing it at once means only the very next span sees the after-table
                        // state, whatever its kind.
                        flag.set(false);

                        HashMap<String, String> attr = merged.attributes;
                        // Spans marked flag=1 write nothing and only clear imageFlag, though
                        // lastFormat still takes their format at the end.
                        boolean isFlag = "1".equals(attr.get("flag"));
                        String format = attr.get("format");
                        if (!isFlag) {
                                if ("image".equals(format)) {
                                        String key = attr.get("key");
                                        String rawKey = attr.get("original_name");
                                        String imgSize = attr.get("size");
                                        boolean isAtStart = merged.start == 0;
                                        // an image right after an ordered list number also starts the line
                                        boolean isLineStart = "orderedlist".equals(blockFormat) && !isAtStart && merged.start > 0
                                                && "orderedlistflag".equals(lastFormat.get()) ? true : isAtStart;
                                        // An image ends its paragraph when it reaches the end of
                                        // the block text. Example: with block text of length 10, a
                                        // span at start 4 with length 5 ends at 9, so the first
                                        // test fails; if source ends with a newline, 9 >= 10 - 1
                                        // holds and isParaEnd becomes true.
                                        boolean isParaEnd = (merged.start + merged.length >= sbState.length());
                                        if (sbSource.endsWith("\n") && (merged.start + merged.length) >= (sbState.length() - 1)) {
                                                isParaEnd = true;
                                        }
                                        // imageFlag still holds the previous span's state here, so
                                        // a second image in a row is written with afterImage true.
                                        renderer.writeImage(key, rawKey, isLineStart, isParaEnd, imageFlag.get(), blockFormat, depth, imgSize);
                                }
                                else if ("link".equals(format)) {
                                        String linkText = attr.get("text");
                                        String href = attr.get("url");
                                        String title = attr.get("title");

                                        // a bare e-mail address becomes a mailto link
                                        if (href != null && !href.contains("://") && !href.regionMatches(true, 0, "MAILTO:", 0, 7) && href.contains("@") && !href.contains(" ") && !href.startsWith("@") && !href.endsWith("@")) {
                                                // The prefix is added only when the value has no
                                                // "://", does not already start with mailto: in any
                                                // letter case, contains '@' but neither starts nor
                                                // ends with it, and holds no space; anything else,
                                                // null included, is passed on unchanged.
                                                href = "mailto:" + href;
                                        }

                                        // title is null when the span has no title attribute.
                                        renderer.writeLink(linkText, href, title);
                                }
                                else if ("table".equals(format)) {
                                        String markdown = attr.get("text");
                                        // The span's text attribute holds the whole table as
                                        // Markdown; TableDocument supplies the row and column
                                        // counts, the header flags and the cell strings.
                                        TableDocument table = new TableDocument(markdown);
                                        // The calls nest as follows: startHeading once, then for
                                        // each row writeTableHeader; for each cell writeTableCell,
                                        // its content and endTableCell; endTable after the row's
                                        // last cell; and onTableEnd after the last row. Exporters
                                        // such as MarkdownExporter rely on this order to place
                                        // separators.
                                        renderer.startHeading(table.columnCount, table.hasHeaderRow, table.hasHeaderColumn);

                                        for (int r = 0; r < table.rowCount; r++) {
                                                renderer.writeTableHeader(r, table.columnCount, table.hasHeaderRow);
                                                for (int c = 0; c < table.columnCount; c++) {
                                                        renderer.writeTableCell(r, c, table.hasHeaderRow, table.hasHeaderColumn);
                                                        String cellMarkdown = table.getCell(r, c);

                                                        if (!TextUtils.isEmpty(cellMarkdown)) {
                                                                // Each non-empty cell is parsed as its own document
                                                                // with the shared DocumentParser parser, so cell
                                                                // text can carry inline formatting.
                                                                AttributedString cellAs = ((RichTextFormatter) DocumentParser.getInstance().parser).parseDocument(cellMarkdown);

                                                                ArrayList<AttributedString> paragraphs = new ArrayList<>();
                                                                // sortSpans(true) runs only while batchDepth is
                                                                // above zero, before the span list is read.
                                                                if (cellAs.batchDepth > 0) cellAs.sortSpans(true);
                                                                BoolRef stop = new BoolRef();
                                                                final ArrayList<TextSpan> paraSpans = cellAs.spans;
                                                                // split the cell into its paragraphs
                                                                for (TextSpan paraSpan : paraSpans) {
                                                                        if (paraSpan.paragraph && paraSpan.text != null) {
                                                                                // Each paragraph span that has text becomes its own
                                                                                // substring of the cell, in span list order.
                                                                                paragraphs.add(cellAs.subString(paraSpan.start, paraSpan.length));
                                                                                if (stop.value) {
                                                                                        break;
                                                                                }
                                                                        }
                                                                }

                                                                for (int i = 0; i < paragraphs.size(); i++) {
                                                                        AttributedString as = paragraphs.get(i);
                                                                        // startRow and endRow bracket each paragraph of the
                                                                        // cell, not each table row. endRow learns whether it
                                                                        // closed the cell's last paragraph. Example: two
                                                                        // paragraphs give endRow(false) and then
                                                                        // endRow(true).
                                                                        renderer.startRow();
                                                                        // A paragraph with empty text still gets startRow
                                                                        // and endRow, but no content.
                                                                        if (as.text.length() > 0) {
                                                                                final AtomicBoolean b = new AtomicBoolean(false);
                                                                                as.visitRuns(new ThreeValueCallback(renderer, as, b, 7));
                                                                        }
                                                                        renderer.endRow(i == paragraphs.size() - 1);
                                                                }
                                                        }
                                                        else {
                                                                // A cell with null or empty Markdown gets
                                                                // onEmptyCell instead of the paragraph calls.
                                                                renderer.onEmptyCell();
                                                        }
                                                        renderer.endTableCell(r, c, table.columnCount, table.hasHeaderRow, table.hasHeaderColumn);
                                                }
                                                // endTable runs once per row with the row index, so
                                                // the exporter can separate rows and add a header
                                                // delimiter after row 0.
                                                renderer.endTable(r, table.rowCount, table.columnCount, table.hasHeaderRow);
                                        }
                                        renderer.onTableEnd();

                                        // Raised so that an empty span right after the table is
                                        // skipped by the next emit call.
                                        flag.set(true);
                                        // A newline follows the table only when it ends before the
                                        // last character of the block. Example: with block text of
                                        // length 20, a table span ending at 15 gets newLine and
                                        // one ending at 19 does not.
                                        if ((merged.start + merged.length) < sbState.length() - 1) {
                                                renderer.newLine();
                                        }
                                }
                                else {
                                        // Text is cut from source by the span's start and length;
                                        // then spaces are normalised and every newline is removed.
                                        String cacheOfText = DisplayUtils.removeAll(DisplayUtils.normalizeSpaces(sbSource.substring(merged.start, merged.length + merged.start)), "\n");
                                        // Ordered-list number spans write nothing here. A span
                                        // whose cleaned text is empty is still written, unless it
                                        // directly follows a table.
                                        if (!"orderedlistflag".equals(format) && (!TextUtils.isEmpty(cacheOfText) || !isParaNewLine)) {
                                                boolean isCommentBlock = "1".equals(attr.get("comment"));
                                                boolean isDelete = "1".equals(attr.get("delete"));

                                                // When hasContent is false the text is suppressed,
                                                // but imageFlag and lastFormat are still updated
                                                // below.
                                                if (hasContent) {
                                                        boolean isBold = "bold".equals(format);
                                                        boolean isItalic = "italic".equals(format);
                                                        boolean isLink = "url".equals(format);
                                                        boolean isCode = "code".equals(format);
                                                        boolean isMarked = "marked".equals(format);

                                                        // The style booleans all come from the single format
                                                        // value, so at most one of isBold, isItalic, isLink,
                                                        // isCode and isMarked is true for a span. Comment
                                                        // and delete come from their own attributes and can
                                                        // combine with any of them.
                                                        renderer.writeSpan(cacheOfText, blockFormat, isBold, isItalic, isLink, isCode, isCommentBlock, isDelete, isMarked);
                                                }
                                        }
                                }
                                // Set after writing so that the next span sees whether this one
                                // was an image.
                                if ("image".equals(format)) {
                                        imageFlag.set(true);
                                }
                                else {
                                        imageFlag.set(false);
                                }
                        }
                        else {
                                imageFlag.set(false);
                        }
                        // Recorded for every span, flagged ones included; format is null when the
                        // attribute is absent.
                        lastFormat.set(format);
                }
        }

/*
 * Extends EditText to edit markdown in which list items, quotes, code and comment blocks are
 * marked with NumberMarginSpan objects, and embedded items show as ChipSpan chips over tokens such
 * as "![tbl:...]" or "![lnk:...]". Insert methods work out a range from the selection or from the
 * spans, rewrite text through replaceRange or replaceSpanText, then set the selection and scroll.
 * insertMarkdown turns pasted text into the editor's own forms: it builds table tokens, normalises
 * bullets to tab-indented "- " items and continues quote, code and comment prefixes. The list
 * methods find where a list ends and insert an item there. When a span listed in blockTypes is in
 * the way, they remove it and repeat the whole call later through TaskRunner on "main". Shared
 * state is the content text, blockTypes, the fallback selection fields and flags set around edits,
 * and an EditorListener held weakly and told about changes.
 */
package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import app.ai.AiChatManager;
import app.editor.ui.EditableText;
import app.editor.ui.EditorApplyTask;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import ui.InsertListItemTask;
import app.editor.ui.TextRange;
import ui.UpdateRangeTask;
import app.sheet.Sheet;
import app.sheet.TableDocument;
import app.span.ChipSpan;
import app.span.NumberMarginSpan;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.TaskRunner;

import markdown.AiChatBlock;
import markdown.AiThinkingBlock;
import markdown.ImageRef;
import markdown.MarkdownParser2;
import markdown.MarkdownUtils;

@SuppressLint("AppCompatCustomView")
public class MarkdownEditor extends EditText implements EditorHost {
    public boolean allowSpanEdit;
    public boolean allowEdits;
    public boolean hasPendingLayout;
    public boolean pendingRedraw;
    /**
     * Weak reference to an EditorListener; every use checks both the reference and get() for null
     * before casting and calling it.
     */
    public WeakReference listenerRef;
    public boolean suppressWatcher;
    public int lastCursor;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final HashSet pendingSpans = new HashSet<>();
    public android.text.TextPaint textPaint = null;
    public android.text.TextPaint codePaint3 = null;
    public int lastSelectionEnd = 0;
    public boolean loading = false;
    public boolean cursorMoved = false;
    /**
     * Fallback range used by insertLink when the widget reports no selection; a negative start or
     * length makes insertLink do nothing.
     */
    public int fallbackSelectionStart = -1;
    public int fallbackLength = 0;
    /**
     * Set to true by the list-item inserts and by multi-line pastes in insertMarkdown; nothing in
     * this class reads it back.
     */
    public boolean changedDuringEdit = false;
    public boolean anchorAtStart = false;
    public EditableText content = null;
    public boolean inspecting = false;
    public boolean dirty2 = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorTask clearTask = new EditorTask(this, 3);
    public int batchDepth;
    public boolean hasHeadingStyle;
    public boolean hasFocusPending;
    public boolean autoContinue;
    public boolean batching;
    /**
     * Span texts of blocks that must be removed before a list edit; after an insert, the span that
     * follows the new text is added back here.
     */
    public final HashSet blockTypes = new HashSet<>();
    public final Bitmap[] iconFrames = new Bitmap[3];
    public boolean blockquoteLineStarted;
    public boolean insertingAi;
    public boolean hasPendingNode;
    public final Object lock = new Object();
    public boolean isBatchingEdits;

    /**
     * A null range means "use the selection". In that case the cursor is left just inside the new
     * token; a given range keeps the selection as it was.
     */
    public final void insertLink(String label, String href, String title, TextRange range) {
        boolean preexisting = true;

        // Either selection end being negative means there is no selection, so the saved fallback
        // range is used; if that is also negative, nothing is inserted.
        if (range == null) {
            if (get_selection_start() < 0 || get_selection_end() < 0) {
                if (fallbackSelectionStart < 0 || fallbackLength < 0) {
                    return;
                }
                range = new TextRange(fallbackSelectionStart, fallbackLength);
            } else {
                // TextRange takes a start and a length, so a selection from 10 to 15 becomes
                // TextRange(10, 5).
                range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
            }
            preexisting = false;
        }

        // The label, href and title are each escaped on their own and joined with "?" inside a
        // single "![lnk:...]" token.
        String encoded = "![lnk:" + DisplayUtils.escape(label) + "?" + DisplayUtils.escape(href) + "?" + DisplayUtils.escape(title) + "]";
        replaceSpanText(range, encoded);
        // Continuing the example, the cursor ends at 11, one character into the token, and
        // cursorMoved records that the selection was moved by code.
        if (!preexisting) {
            cursorMoved = true;
            setSelectionSafe(range.start + 1, range.start + 1);
        }
        scrollToSelection();
    }

    /**
     * Re-renders every cached AI thinking block, AI chat block and image from the global caches,
     * but only when the text holds at least one ChipSpan. Each chip is then set again over its own
     * bounds. The layout request and the restyle run even when there is no editable text.
     */
    public final void refreshSpans() {
        android.text.Editable editable = getEditableText();
        if (editable != null) {
            int textLengthStart = 0;
            int textLengthEnd = editable.length();
            ArrayList notes = DisplayUtils.getSpans(editable, textLengthStart, textLengthEnd, ChipSpan.class);
            // With no chips present, the costly re-render of all cached blocks is skipped
            // entirely.
            if (!notes.isEmpty()) {
                AiChatManager manager = AiChatManager.getInstance();
                for (AiThinkingBlock block : (Collection<AiThinkingBlock>) ((HashMap) manager.callbackRef).values()) {
                    block.render();
                }
                for (AiChatBlock chat : (Collection<AiChatBlock>) ((HashMap) manager.cache).values()) {
                    chat.render();
                }
                for (ImageRef ref : (Collection<ImageRef>) AttachmentCache.getInstance().keyMap.values()) {
                    ref.render();
                }
                // Setting the spans again makes the layout pick up the re-rendered content.
                for (Object note : notes) {
                    ChipSpan chip = (ChipSpan) note;
                    int start = editable.getSpanStart(chip);
                    int end = editable.getSpanEnd(chip);
                    // A chip that is no longer attached reports -1 for its bounds and is left
                    // alone.
                    if (start >= 0 && end >= 0) {
                        editable.setSpan(chip, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        hasPendingNode = true;
        requestLayout();

        restyleVisibleText();
    }

    /**
     * The end is exclusive and becomes a length, so 4..9 becomes TextRange(4, 5). batchDepth is
     * raised only while refreshAfterEdit runs, then the view scrolls to the selection.
     */
    @Override
    public final void refreshRange(int start, int end) {
        batchDepth++;
        TextRange range = new TextRange(start, end - start);
        refreshAfterEdit(range);
        batchDepth--;
        scrollToSelection();
    }

    /**
     * Adds a child item, indented one level deeper than the list found, after that list's nested
     * items. The span at insertionPoint must carry exactly listToken. A heading token leads to the
     * first list that follows the heading.
     */
    public final void insertListItem(int insertionPoint, String key, String listToken, int indentLevel) {
        NumberMarginSpan span = findListSpanAt(insertionPoint);
        if (span == null || !span.text.equals(listToken)) {
            return;
        }
        int spanStart;
        int endIndex = this.content.getSpanEnd(span);
        if (listToken.endsWith("heading")) {
            // Each step moves one character past the current span's end and reads the span there.
            // The walk stops at the first list span, at the end of the text, or where no span is
            // found.
            while (span != null && !span.text.endsWith("unorderlist") && endIndex < this.content.length()) {
                endIndex++;
                span = findListSpanAt(endIndex);
                endIndex = this.content.getSpanEnd(span);
            }
        }
        // If no list was found after the heading, or the token named something other than a list,
        // nothing is inserted.
        if (span == null || !span.text.endsWith("unorderlist")) {
            return;
        }
        if (blockTypes.contains(span.text)) {
            // Retried on the main thread once the block span is removed.
            removeBlockSpan(span);
            TaskRunner.execute("main", new InsertListItemTask(this, key, listToken, insertionPoint, indentLevel));
            return;
        }
        // The level of the list found sets the indent: the new item gets level + 1 tabs.
        int listLevel = span.level;
        ArrayList listSpans = DisplayUtils.getSpans(this.content, endIndex, this.content.length(), NumberMarginSpan.class);
        Iterator listSpansIt = listSpans.iterator();
        // The new item goes before the first following span that is not a deeper list item.
        while (true) {
            if (!listSpansIt.hasNext()) {
                spanStart = -1;
                break;
            }
            NumberMarginSpan listSpan = (NumberMarginSpan) listSpansIt.next();
            spanStart = this.content.getSpanStart(listSpan);
            if (!listSpan.text.endsWith("unorderlist") || listSpan.level <= listLevel) {
                break;
            }
        }
        String pad = "";
        int lookupPos;
        // With no stopping span the item goes at the end of the text. If the text lacks a final
        // newline, one is padded in and lookupPos moves past it: length 40 without "\n" gives
        // spanStart 40 and lookupPos 41.
        if (spanStart < 0) {
            spanStart = this.content.length();
            if (!this.content.toString().endsWith("\n")) {
                lookupPos = spanStart + 1;
                pad = "\n";
            } else {
                lookupPos = spanStart;
            }
        } else {
            lookupPos = spanStart;
        }
        if (spanStart < 0) {
            return;
        }
        // The span that follows is only looked up when the insert point is inside the text, not at
        // its end.
        boolean spanStartNext = spanStart < this.content.length();
        boolean isBlockTypesList = false;
        if (spanStartNext) {
            NumberMarginSpan nextSpan = findListSpanAt(spanStart);
            if (nextSpan != null && blockTypes.contains(nextSpan.text)) {
                isBlockTypesList = true;
            }
        }
        // The cursor is placed at the insert point before replaceRange runs.
        setSelectionSafe(spanStart, spanStart);
        this.changedDuringEdit = true;
        String insertion = androidx.activity.result.StringConcatUtils.u(pad)
                .append(String.join("", Collections.nCopies(listLevel + 1, "\t"))).append("- ").append(key)
                .append("\n").toString();
        replaceRange(spanStart, spanStart, insertion, true);
        // If the block that followed was in blockTypes, the span now found just after the inserted
        // text is put back into blockTypes and the text is restyled.
        if (isBlockTypesList && (span = findListSpanAt(insertion.length() + spanStart)) != null) {
            blockTypes.add(span.text);
            restyleVisibleText();
        }
        // The listener is given the span text found at lookupPos, which is the start of the new
        // item once any padding newline is skipped.
        if (this.listenerRef != null && this.listenerRef.get() != null && (span = findListSpanAt(lookupPos)) != null) {
            ((EditorListener) this.listenerRef.get()).bindItem(this.content, span.text);
        }
    }

    /**
     * A negative offset inserts a new table token at the selection. Otherwise the chip at offset
     * is replaced in place with a token built from the given content.
     */
    public final void insertTable(int offset, String content) {
        if (offset < 0) {
            int start = get_selection_start();
            int end = get_selection_end();
            // When a chip is selected, the end collapses to the start so the insert does not
            // overwrite the selected chip.
            if (getSelectedSpan() != null) {
                end = start;
            }
            String newValue2 = androidx.activity.result.StringConcatUtils.l("![tbl:", content, "]\n");
            // The start > 0 check keeps charAt(start - 1) in range; mid-line inserts get a leading
            // newline so the token starts its own line, and start 0 gets none.
            if (start <= this.content.length() && start > 0 && this.content.charAt(start - 1) != '\n') {
                newValue2 = androidx.activity.result.StringConcatUtils.k("\n", newValue2);
            }
            replaceRange(start, end, newValue2, true);
            // The cursor goes just after the inserted text, including its trailing newline.
            start = newValue2.length() + start;
            setSelectionSafe(start, start);
            scrollToSelection();
        } else {
            ChipSpan span = this.getSpanAt(offset);
            if (span != null) {
                int spanStart = this.content.getSpanStart(span);
                int spanEnd = this.content.getSpanEnd(span);
                // The replacement token has no trailing newline; only the chip's own bounds are
                // replaced.
                String newValue = androidx.activity.result.StringConcatUtils.l("![tbl:", content, "]");
                replaceRange(spanStart, spanEnd, newValue, true);
            }
        }
    }

    @Override
    public final void refreshRangeLater(int start, int end) {
        // Posts the refresh as an UpdateRangeTask to the "main" runner instead of running it now.
        TaskRunner.execute("main", new UpdateRangeTask(this, start, end));
    }

    /**
     * Converts pasted text line by line and inserts it in place of the selection, using the block
     * type at the cursor's line to decide the prefixes. escapePlainText passes ordinary, quote and
     * comment text through MarkdownParser2.renderPlain; code block lines are copied raw.
     */
    public final void insertMarkdown(String text, boolean escapePlainText) {
        String body = text;
        if (get_selection_start() < 0) {
            return;
        }
        // An empty paste over a collapsed selection would change nothing, so it returns early.
        if (get_selection_start() == get_selection_end() && android.text.TextUtils.isEmpty(text)) {
            return;
        }
        boolean needsBlankLine = false;
        // A trailing newline is not split as a line. Instead it is added back after the main
        // insert as a separate "\n".
        if (text.endsWith("\n")) {
            needsBlankLine = true;
            body = androidx.activity.result.StringConcatUtils.e(1, 0, text);
        }
        // A limit of -1 keeps empty trailing parts, so "a\n\nb" gives three lines and a blank line
        // survives.
        String[] lines = body.split("\n", -1);
        // For multi-line input, any spans in blockTypes on the lines touched by the selection are
        // all removed. The whole call is then repeated later with the original selection and text.
        if (lines.length > 1) {
            int selStart = get_selection_start();
            int selEnd = get_selection_end();
            int lineStart = findLineStart(selStart, this.content);
            int lineEnd = findLineEnd(selEnd, this.content);
            ArrayList listSpans = DisplayUtils.getSpans(this.content, lineStart, lineEnd, NumberMarginSpan.class);
            if (!listSpans.isEmpty()) {
                boolean hasBlockListSpan = false;
                Iterator listSpansIt = listSpans.iterator();
                while (true) {
                    if (!listSpansIt.hasNext()) {
                        break;
                    }
                    NumberMarginSpan span = (NumberMarginSpan) listSpansIt.next();
                    if (blockTypes.contains(span.text)) {
                        removeBlockSpan(span);
                        if (!hasBlockListSpan) {
                            hasBlockListSpan = true;
                        }
                    }
                }
                if (hasBlockListSpan) {
                    // Retried on the main thread once the block spans are removed.
                    TaskRunner.execute("main", new EditorApplyTask(this, selStart, selEnd, text, escapePlainText));
                    return;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        ArrayList row = new ArrayList<>();
        // The span at the start of the cursor's line decides the mode, by the suffix of its text:
        // a list level, or quote, code block or comment block.
        NumberMarginSpan existingSpan = findListSpanAt(findLineStart(get_selection_start(), this.content));
        int existingListLevel = -1;
        boolean inBlockquote = false;
        boolean inCodeBlock = false;
        boolean inCommentBlock = false;
        if (existingSpan != null) {
            String tableJson2 = existingSpan.text;
            if (tableJson2 != null) {
                if (tableJson2.endsWith("unorderlist")) {
                    existingListLevel = existingSpan.level;
                } else {
                    if (tableJson2.endsWith("quote")) {
                        inBlockquote = true;
                    } else if (tableJson2.endsWith("codeblock")) {
                        inCodeBlock = true;
                    } else if (tableJson2.endsWith("commentblock")) {
                        inCommentBlock = true;
                    }
                }
            }
        }
        // pendingTable collects the rows of an open table. lastListItemBlank suppresses the next
        // line break. lastListIndent and lastListDepth describe the previous bullet (-1 after a
        // non-bullet line). unitIndentSize is the first indent step seen between bullets.
        TableDocument pendingTable = null;
        boolean lastListItemBlank = false;
        int lastListIndent = -1;
        int lastListDepth = -1;
        int unitIndentSize = -1;
        int i = 0;
        while (i < lines.length) {
            int textLength;
            String line = lines[i];
            // No line break is written while a table is open, since the table is written as one
            // token, or after a dropped blank line.
            if (i > 0 && pendingTable == null && !lastListItemBlank) {
                builder.append("\n");
            }
            String nextLine = i < lines.length - 1 ? lines[i + 1] : "";
            String prevLine = i > 0 ? lines[i - 1] : "";
            if (pendingTable == null) {
                boolean isTableRow = false;
                int headerColumnCount = 0;
                // A table starts only when this line has an unescaped pipe and the next line is a
                // separator row. Its cells become row 0, rendered plain.
                if (MarkdownUtils.containsUnescapedPipe(line) && MarkdownUtils.isTableSeparator(nextLine)) {
                    ArrayList headerCells = MarkdownUtils.splitTableRow(line);
                    if (!headerCells.isEmpty()) {
                        headerColumnCount = headerCells.size();
                        row.clear();
                        row.addAll(headerCells);
                        isTableRow = true;
                    }
                }
                if (isTableRow) {
                    pendingTable = new TableDocument("");
                    pendingTable.hasHeaderRow = true;
                    pendingTable.resize(1, headerColumnCount);
                    for (int col = 0; col < headerColumnCount; ++col) {
                        if (col < row.size()) {
                            pendingTable.setCell(0, col, MarkdownParser2.renderPlain((String) row.get(col), true));
                            continue;
                        }
                        pendingTable.setCell(0, col, "");
                    }
                }
                row.clear();
                // The header line writes nothing itself; the separator after it is skipped on the
                // next pass.
                if (pendingTable != null) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
            } else {
                if (MarkdownUtils.isTableSeparator(line)) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
                // Each parsed row adds one table row. Missing cells are filled with "" and cells
                // beyond columnCount are dropped, so "a|b" in a three-column table leaves the
                // third cell empty.
                boolean rowParsed = MarkdownUtils.tryParseTable(line, row);
                if (rowParsed) {
                    pendingTable.ensureRows();
                    for (int col = 0; col < pendingTable.columnCount; ++col) {
                        if (col < row.size()) {
                            pendingTable.setCell(pendingTable.rowCount - 1, col, MarkdownParser2.renderPlain((String) row.get(col), true));
                            continue;
                        }
                        pendingTable.setCell(pendingTable.rowCount - 1, col, "");
                    }
                } else {
                    // The first line that is not a row closes the table. The token is preceded by
                    // a newline unless the output is empty or already ends in a blank line, and
                    // the quote, code and comment modes are cleared. The line then goes on to the
                    // handling below.
                    if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                        builder.append("\n");
                    }
                    builder.append("![tbl:");
                    builder.append(pendingTable.toJson());
                    builder.append("]\n");
                    pendingTable = null;
                    inBlockquote = false;
                    inCodeBlock = false;
                    inCommentBlock = false;
                }
                row.clear();
                if (rowParsed) {
                    lastListItemBlank = false;
                    ++i;
                    continue;
                }
            }
            // The cursor already sits in a quote, so the first line loses its "> " prefix and
            // later lines gain one if they lack it: "> a" and "b" become "a" and "> b".
            if (inBlockquote) {
                if (i == 0 && line.startsWith("> ")) {
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line.substring(2), true));
                    } else {
                        builder.append(line.substring(2));
                    }
                } else if (i > 0 && !line.startsWith("> ")) {
                    builder.append("> ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line, true));
                    } else {
                        builder.append(line);
                    }
                } else if (escapePlainText) {
                    builder.append(MarkdownParser2.renderPlain(line, true));
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else if (inCodeBlock) {
                // Same rule as quotes with the three-character "`` " prefix, but the text is never
                // escaped.
                if (i == 0 && line.startsWith("`` ")) {
                    builder.append(line.substring(3));
                } else if (i > 0 && !line.startsWith("`` ")) {
                    builder.append("`` ");
                    builder.append(line);
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else if (inCommentBlock) {
                // Same rule as quotes with the "%% " prefix.
                if (i == 0 && line.startsWith("%% ")) {
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line.substring(3), true));
                    } else {
                        builder.append(line.substring(3));
                    }
                } else if (i > 0 && !line.startsWith("%% ")) {
                    builder.append("%% ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(line, true));
                    } else {
                        builder.append(line);
                    }
                } else if (escapePlainText) {
                    builder.append(MarkdownParser2.renderPlain(line, true));
                } else {
                    builder.append(line);
                }
                lastListItemBlank = false;
                lastListIndent = -1;
                lastListDepth = -1;

            } else {
                // Each leading tab or space counts as one unit of indent.
                int lineLength = line.length();
                int indent = 0;
                while (indent < lineLength) {
                    String nextCh = line.substring(indent, indent + 1);
                    if (!"\t ".contains(nextCh)) break;
                    ++indent;
                }
                String restOfLine = indent < lineLength ? line.substring(indent) : "";
                // Lines that do not start with a "-", "+", "*" or "•" bullet after the indent are
                // copied as they are.
                if (!restOfLine.startsWith("- ") && !restOfLine.startsWith("+ ") && !restOfLine.startsWith("* ")
                        && !restOfLine.startsWith("\u2022 ")) {
                    int contentStart = 0;
                    while (contentStart < (textLength = line.length()) && Character.isWhitespace(line.codePointAt(contentStart))) {
                        contentStart += Character.charCount(line.codePointAt(contentStart));
                    }
                    int contentEnd = textLength;
                    while (contentEnd > contentStart && Character.isWhitespace(line.codePointBefore(contentEnd))) {
                        contentEnd -= Character.charCount(line.codePointBefore(contentEnd));
                    }
                    String contentOnly = line.substring(contentStart, contentEnd);
                    // A blank line between two ordered list items is dropped.
                    if (android.text.TextUtils.isEmpty(contentOnly) && MarkdownUtils.parseOrderedListNumber(prevLine) >= 0 && MarkdownUtils.parseOrderedListNumber(nextLine) >= 0) {
                        lastListItemBlank = true;
                    } else {
                        if (escapePlainText) {
                            builder.append(MarkdownParser2.renderPlain(line, true));
                        } else {
                            builder.append(line);
                        }
                        android.text.TextUtils.isEmpty(line);
                        lastListItemBlank = false;
                    }
                    lastListIndent = -1;
                    lastListDepth = -1;

                } else {
                    // Nesting depth follows the change of indentation against the previous item.
                    if (indent > lastListIndent) {
                        ++lastListDepth;
                        if (unitIndentSize < 0 && lastListDepth > 0) {
                            unitIndentSize = indent - lastListIndent;
                        }
                    } else if (indent < lastListIndent) {
                        int levelsToClimb;
                        if (unitIndentSize > 0) {
                            levelsToClimb = (lastListIndent - indent) / unitIndentSize;
                            if (levelsToClimb < 1) {
                                levelsToClimb = 1;
                            }
                        } else {
                            levelsToClimb = 1;
                        }
                        lastListDepth -= levelsToClimb;
                    }
                    if (lastListDepth < 0) {
                        lastListDepth = 0;
                    }
                    // Whatever bullet was used, the item is written as depth tabs followed by "- "
                    // and the text after the marker.
                    if (lastListDepth > 0) {
                        for (int d = 0; d < lastListDepth; ++d) {
                            builder.append("\t");
                        }
                    }
                    builder.append("- ");
                    if (escapePlainText) {
                        builder.append(MarkdownParser2.renderPlain(restOfLine.substring(2), true));
                    } else {
                        builder.append(restOfLine.substring(2));
                    }
                    // When the first line is a bullet and the cursor is in a list, the depth is
                    // reset to that list's level, so the bullets after it nest relative to the
                    // existing list.
                    if (i == 0 && existingListLevel >= 0) {
                        lastListIndent = indent;
                        lastListDepth = existingListLevel;
                    } else {
                        lastListIndent = indent;
                    }
                    lastListItemBlank = false;
                }
            }
            ++i;
        }
        // A table that runs to the last line is written out here, with the same spacing rules as
        // one closed mid-text.
        if (pendingTable != null) {
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                builder.append("\n");
            }
            builder.append("![tbl:");
            builder.append(pendingTable.toJson());
            builder.append("]\n");
        }
        CharSequence selectedText = this.content.subSequence(get_selection_start(), get_selection_end());
        boolean hasNewline = selectedText.toString().contains("\n");
        // Pasting into a list item over a single-line selection drops the leading whitespace and
        // bullet marker of the built text, so "\t- item" becomes "item" and joins the current
        // item.
        if (!hasNewline && existingSpan != null) {
            String tableJson = existingSpan.text;
            if (tableJson != null && tableJson.endsWith("unorderlist")) {
                // Inside a list item the pasted bullet marker is dropped.
                int listLevel;
                String content3 = builder.toString();
                Pattern levelMatcher = MarkdownUtils.TABLE_SEPARATOR_PATTERN;
                int cpd2 = content3.length();
                int si2 = 0;
                while (si2 < cpd2 && "\t ".contains(content3.substring(si2, si2 + 1))) {
                    ++si2;
                }
                String after2 = si2 < cpd2 ? content3.substring(si2) : "";
                if (after2.startsWith("- ") || after2.startsWith("+ ") || after2.startsWith("* ") || after2.startsWith("\u2022 ")) {
                    listLevel = si2;
                } else {
                    listLevel = -1;
                }
                if (listLevel >= 0) {
                    builder.delete(0, listLevel + 2);
                }
            }
        }
        int currentCursor = get_selection_start();
        // When the cursor is mid-line and outside any quote, code or comment block, text that
        // starts a block gets a leading newline so it starts its own line. This covers headings,
        // quotes, code and comment lines, bullets and table or AI tokens.
        if (currentCursor <= this.content.length() && currentCursor > 0 && this.content.charAt(currentCursor - 1) != '\n' && !inBlockquote && !inCodeBlock && !inCommentBlock) {
            String newBlockStr = builder.toString();
            boolean isHeading = newBlockStr.startsWith("# ") || newBlockStr.startsWith("## ") || newBlockStr.startsWith("### ") || newBlockStr.startsWith("#### ") || newBlockStr.startsWith("##### ") || newBlockStr.startsWith("###### ");
            boolean needsSeparator = isHeading || newBlockStr.startsWith("> ") || newBlockStr.startsWith("`` ") || newBlockStr.startsWith("%% ") || newBlockStr.startsWith("- ") || newBlockStr.startsWith("![tbl:") || newBlockStr.startsWith("![ait:") || newBlockStr.startsWith("![aic:");
            if (needsSeparator) {
                builder.insert(0, "\n");
            }
        }
        if (lines.length > 1) {
            this.changedDuringEdit = true;
        }
        // currentCursor was read before the replace, and insertLen includes all added prefixes.
        // Cursor 10 with 6 built characters and a trailing newline puts the break at 16 and the
        // final cursor at 17.
        int insertLen = builder.length();
        // batching stays true across both replaceRange calls and is cleared before the selection
        // moves.
        this.batching = true;
        replaceRange(get_selection_start(), get_selection_end(), builder.toString(), true);
        if (needsBlankLine) {
            int lineBreakAt = currentCursor + insertLen;
            replaceRange(lineBreakAt, lineBreakAt, "\n", true);
            ++insertLen;
        }
        this.batching = false;
        this.anchorAtStart = false;
        this.setSelectionSafe(currentCursor + insertLen, currentCursor + insertLen);
    }

    /**
     * Restyling always happens. The full text is pushed to the sheet, with the range start, only
     * when a sheet is set and no load is in progress, and the listener is then asked to apply
     * styles.
     */
    public final void saveChanges(TextRange updateRange) {
        restyleVisibleText();
        if (this.loading || this.sheet == null) {
            return;
        }
        String content2 = this.content.toString();
        this.sheet.updateContent(updateRange.start, content2);
        if (this.listenerRef != null && this.listenerRef.get() != null) {
            ((EditorListener) this.listenerRef.get()).applyStyle(this.content);
        }
    }

    /**
     * Scrolling a point into view is refused while dirty2 or insertingAi is set, so an insert made
     * by code in those states does not move the view.
     */
    @Override
    public final boolean bringPointIntoView(int offset) {
        if (this.dirty2 || this.insertingAi) {
            return false;
        }
        return super.bringPointIntoView(offset);
    }

    /**
     * Start is inclusive and end exclusive, as in subSequence.
     */
    @Override
    public final String textBetween(int start, int end) {
        return this.content.subSequence(start, end).toString();
    }

    /**
     * Inserts a new item into the list found at insertionPoint, or the first list after a heading.
     * The new item has the same tab count as that list's level. Unlike insertListItem, it does not
     * first clear spans listed in blockTypes.
     */
    public final void insertListItemAt(int insertionPoint, String key, String listToken, boolean isSub) {
        NumberMarginSpan span = findListSpanAt(insertionPoint);
        if (span == null || !span.text.equals(listToken)) {
            return;
        }
        int spanStart;
        int endIndex = this.content.getSpanEnd(span);
        if (listToken.endsWith("heading")) {
            while (span != null && !span.text.endsWith("unorderlist") && endIndex < this.content.length()) {
                endIndex++;
                span = findListSpanAt(endIndex);
                endIndex = this.content.getSpanEnd(span);
            }
        }
        if (span == null || !span.text.endsWith("unorderlist")) {
            return;
        }
        int listLevel = span.level;
        ArrayList listSpans = DisplayUtils.getSpans(this.content, endIndex, this.content.length(), NumberMarginSpan.class);
        Iterator listSpansIt = listSpans.iterator();
        // A sub-item stops before the next item of a lower level, a sibling before the next one of the same level.
        while (true) {
            if (!listSpansIt.hasNext()) {
                spanStart = -1;
                break;
            }
            NumberMarginSpan listSpan = (NumberMarginSpan) listSpansIt.next();
            spanStart = this.content.getSpanStart(listSpan);
            if (!listSpan.text.endsWith("unorderlist") || isSub && listSpan.level < listLevel || !isSub && listSpan.level <= listLevel) {
                break;
            }
        }
        String pad = "";
        int lookupPos;
        // As in insertListItem, with no stopping span the item is appended at the end, and a
        // padding newline moves lookupPos one past it.
        if (spanStart < 0) {
            spanStart = this.content.length();
            if (!this.content.toString().endsWith("\n")) {
                lookupPos = spanStart + 1;
                pad = "\n";
            } else {
                lookupPos = spanStart;
            }
        } else {
            lookupPos = spanStart;
        }
        if (spanStart < 0) {
            return;
        }
        boolean spanStartNext = spanStart < this.content.length();
        boolean isBlockTypesList = false;
        if (spanStartNext) {
            NumberMarginSpan nextSpan = findListSpanAt(spanStart);
            if (nextSpan != null && blockTypes.contains(nextSpan.text)) {
                isBlockTypesList = true;
            }
        }
        setSelectionSafe(spanStart, spanStart);
        this.changedDuringEdit = true;
        // The tab count is listLevel, not listLevel + 1, so the item sits at the level of the list
        // that was found.
        String insertion = androidx.activity.result.StringConcatUtils.p(androidx.activity.result.StringConcatUtils.u(pad)
                .append(String.join("", Collections.nCopies(listLevel, "\t"))).append("- "), key, "\n");
        replaceRange(spanStart, spanStart, insertion, true);
        // When the block after the insert point was in blockTypes, the span that now follows the
        // new text is added to it and the text is restyled.
        if (isBlockTypesList && (span = findListSpanAt(insertion.length() + spanStart)) != null) {
            blockTypes.add(span.text);
            restyleVisibleText();
        }
        if (this.listenerRef != null && this.listenerRef.get() != null && (span = findListSpanAt(lookupPos)) != null) {
            ((EditorListener) this.listenerRef.get()).bindItem(this.content, span.text);
        }
    }
}

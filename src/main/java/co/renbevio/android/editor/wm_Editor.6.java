package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import parser.DocumentParser;
import app.sheet.Sheet;
import app.span.ColorSpan;
import app.span.LineHeightAdjustSpan;
import app.span.NumberMarginSpan;
import span.OrderedListSpan;
import app.span.TextHolder;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.SessionState;
import app.sync.TaskRunner;
import app.editor.ui.EditableText;
import app.editor.ui.EditorActionCallback;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.UndoHistory;

/**
 * An EditText that keeps a parallel EditableText in content. Block spans are looked up in content,
 * and removals go to the widget's editable text, content and activeSpans together.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public boolean pendingPinch;
    public boolean hasPendingUpdate;
    public boolean hasPendingLayout;
    public boolean isDirty;
    public WeakReference listenerRef;
    public boolean isSelectingAll;
    public int pendingOffset;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final HashSet activeSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public Paint backgroundPaint = null;
    public Paint backgroundPaint2 = null;
    public int lastSelectionEnd = 0;
    public boolean skipSheetUpdate = false;
    public boolean allowSpanEdit = false;
    public boolean allowEdits = false;
    public boolean hasHeadingStyle = false;
    /**
     * -1 means no fallback position, and insertImageMarkdown then inserts nothing.
     */
    public int fallbackSelectionStart = -1;
    public int fallbackLength = 0;
    public int lastIndex = -1;
    public String pendingText = null;
    public boolean changedDuringEdit = false;
    public boolean isInternalEdit = false;
    public int insertLength = 0;
    /**
     * Set while a refresh applies its own completion edit. A nested refreshAfterEdit then skips
     * completion.
     */
    public boolean isApplyingSpans = false;
    public EditableText content = null;
    public boolean inspecting = false;
    public boolean ignoreChanges = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorTask clearTask = new EditorTask(this, 3);
    public final EditorActionCallback actionCallback;
    public final UndoHistory clipListener;
    public int batchDepth;
    public final ArrayList attachments;
    public String lastSearchQuery;
    public boolean isBatchingEdits;
    public boolean autoContinue;
    public boolean settingSelection;
    public boolean batching;
    public final HashSet blockTypes;
    public String lastInputName;
    public boolean insertingAi;
    public boolean applyingRewrite;
    public boolean editLocked;
    public boolean pendingScroll;
    public boolean pendingRestyle;

    /**
     * Clears list state below a block. The spacing span on the line after the range is removed,
     * and deeper unordered items are un-numbered. List spans after the spacing span are
     * re-created, and the rest runs on the "main" queue with add.
     */
    public final void resetListSpans(String blockType, TextRange range, int blockLevel, boolean add) {
        HashSet types = blockTypes;
        // blockType is dropped first, so the contains checks below see only the other types still
        // listed.
        types.remove(blockType);

        // One character past the range end, this is the start of the line after the block.
        int nextPos = lineStart(range.start + range.length + 1, content);
        Editable editable = getEditableText();
        ArrayList list = DisplayUtils.findSpans(content, nextPos, Math.min(nextPos + 1, content.length()), LineHeightAdjustSpan.class);

        int heightSpanEnd;
        if (!list.isEmpty()) {
            LineHeightAdjustSpan heightSpan = (LineHeightAdjustSpan) list.get(0);
            // The end is read before removal. -1 marks that no spacing span was found and skips
            // the re-creation step.
            heightSpanEnd = editable.getSpanEnd(heightSpan);
            editable.removeSpan(heightSpan);
            content.removeSpan(heightSpan);
            activeSpans.remove(heightSpan);
        } else {
            heightSpanEnd = -1;
        }

        ArrayList list2 = DisplayUtils.findSpans(content, range.start, content.length(), NumberMarginSpan.class);
        if (!list2.isEmpty()) {
            // level of the nested list items currently being reset; 0 while none
            int resetLevel = 0;
            Iterator iter = list2.iterator();
            while (iter.hasNext()) {
                NumberMarginSpan spanBlock = (NumberMarginSpan) iter.next();
                String currentType = spanBlock.text;
                int currentLevel = spanBlock.level;
                // Spans of blockType itself are passed over. The scan ends at the first other span
                // that is not a deeper unordered list item.
                if (!currentType.equals(blockType)) {
                    boolean stop;
                    if (currentType.endsWith("unorderlist") && currentLevel > blockLevel) {
                        // resetLevel stays 0 unless the item's type is still in blockTypes. While
                        // it is 0, every deeper unordered item is un-numbered.
                        if (resetLevel == 0) {
                            resetLevel = types.contains(currentType) ? currentLevel : resetLevel;
                            spanBlock.numbered = false;
                            int start = content.getSpanStart(spanBlock);
                            int end = content.getSpanEnd(spanBlock);
                            replaceTextRange(start, end, start, end, start);
                            stop = false;
                        } else if (currentLevel > resetLevel) {
                            stop = false;
                        } else {
                            resetLevel = types.contains(currentType) ? currentLevel : 0;
                            spanBlock.numbered = false;
                            int start = content.getSpanStart(spanBlock);
                            int end = content.getSpanEnd(spanBlock);
                            replaceTextRange(start, end, start, end, start);
                            stop = false;
                        }
                    } else {
                        stop = true;
                    }
                    if (stop) {
                        break;
                    }
                }
            }
        }

        // The search from heightSpanEnd + 1 runs only when that position lies inside the text.
        if (heightSpanEnd >= 0 && heightSpanEnd < content.length() - 1) {
            ArrayList additionalSpans = DisplayUtils.findSpans(content, heightSpanEnd + 1, content.length(), NumberMarginSpan.class);
            Iterator iterator = additionalSpans.iterator();
            while (iterator.hasNext()) {
                NumberMarginSpan spanMargin = (NumberMarginSpan) iterator.next();

                int spanStart = content.getSpanStart(spanMargin);
                int spanEnd = content.getSpanEnd(spanMargin);

                editable.removeSpan(spanMargin);
                content.removeSpan(spanMargin);
                activeSpans.remove(spanMargin);

                // Each span is replaced by a new one with the same fields. The replacement is set
                // on content only, not on the editable text or in activeSpans.
                NumberMarginSpan newMargin = new NumberMarginSpan(spanMargin.text, spanMargin.level, spanMargin.markerType, spanMargin.fallbackMargin, spanMargin.numbered);

                content.setSpan(newMargin, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // The task receives add unchanged. removeBlockSpan passes false.
        TaskRunner.execute("main", new com.google.android.material.internal.b_2(this, add, 6));
    }

    /**
     * Returns the first ordered list span covering pos as start and length, or null when none
     * covers it.
     */
    public final TextRange findOrderedListRange(int pos) {
        ArrayList spans = DisplayUtils.findSpans(content, pos, pos + 1, OrderedListSpan.class);
        if (!spans.isEmpty()) {
            int spanStart = content.getSpanStart(spans.get(0));
            int spanEnd = content.getSpanEnd(spans.get(0));
            return new TextRange(spanStart, spanEnd - spanStart);
        }
        return null;
    }

    public final void removeBlockSpan(NumberMarginSpan spanBlock) {
        int start = content.getSpanStart(spanBlock);
        int end = content.getSpanEnd(spanBlock);
        resetListSpans(spanBlock.text, new TextRange(start, end - start), spanBlock.level, false);
    }

    /**
     * Returns one map per "_heading" span, holding level, parsed title, start and end. The count
     * is checked after adding, so at most 201 entries are returned.
     */
    public final ArrayList collectHeadings() {
        ArrayList result = new ArrayList<>();
        ArrayList items = DisplayUtils.findSpans(content, 0, content.length(), NumberMarginSpan.class);
        if (!items.isEmpty()) {
            int count = 0;
            for (int i = 0; i < items.size(); i++) {
                NumberMarginSpan headingSpan = (NumberMarginSpan) items.get(i);
                // Null entries and non-heading spans add nothing and do not count.
                if (headingSpan != null && headingSpan.text.endsWith("_heading")) {
                    int start = content.getSpanStart(headingSpan);
                    int end = content.getSpanEnd(headingSpan);
                    String rawText = content.subSequence(start, end).toString();
                    String title = DocumentParser.getInstance().parse(rawText).text.toString();
                    HashMap map = new HashMap<>();
                    map.put("level", headingSpan.level);
                    map.put("title", title);
                    map.put("start", start);
                    map.put("end", end);
                    result.add(map);
                    if (++count > 200) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Widens a range to whole lines and then back to the start of the line before it. When the
     * range reaches the end of the text, only the last line is used, and null comes back if that
     * lookup fails.
     */
    public final TextRange expandToLines(TextRange textRange) {
        int pos = textRange.start + textRange.length;
        TextRange prevCharRange = null;
        TextRange range;
        if (pos >= content.length()) {
            int pos1 = content.length();
            int start = lineStart(pos1, content);
            int end = lineEnd(pos1, content);
            if (start >= 0 && end >= 0) {
                range = new TextRange(start, end - start);
            } else {
                range = null;
            }
        } else {
            range = clampRange(textRange);
        }

        if (range != null && range.start > 0 && content.length() > 0) {
            int ch = range.start - 1;
            int lineStart = lineStart(ch, content);
            int lineEnd = lineEnd(ch, content);
            if (lineStart >= 0 && lineEnd >= 0) {
                prevCharRange = new TextRange(lineStart, lineEnd - lineStart);
            }
            if (prevCharRange != null) {
                // Starts at the previous line's start, with a length equal to the previous line's
                // length plus the range's length.
                return new TextRange(prevCharRange.start, prevCharRange.length + range.length);
            }
        }
        return range;
    }

    public final void indentListItems() {
        TextRange range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
        TextRange adjusted = clampRange(range);

        int start = adjusted.start;
        ArrayList blockSpans = DisplayUtils.findSpans(content, start, adjusted.length + start, NumberMarginSpan.class);
        Iterator iterator = blockSpans.iterator();
        while (iterator.hasNext()) {
            NumberMarginSpan bs = (NumberMarginSpan) iterator.next();
            // Spans whose type is in blockTypes are reset first through resetListSpans, which also
            // drops that type from blockTypes.
            if (blockTypes.contains(bs.text)) {
                removeBlockSpan(bs);
            }
        }

        int ss2 = adjusted.start;
        ArrayList spans = DisplayUtils.findSpans(content, ss2, adjusted.length + ss2, NumberMarginSpan.class);
        if (!spans.isEmpty()) {
            ArrayList<Integer> lineStarts = new ArrayList<>();
            Iterator iter = spans.iterator();
            while (iter.hasNext()) {
                NumberMarginSpan spanBlock = (NumberMarginSpan) iter.next();
                int spanStart = content.getSpanStart(spanBlock);
                if (spanStart >= 0) {
                    lineStarts.add(Integer.valueOf(spanStart));
                }
            }

            batching = true;
            int indentCount = 0;
            for (Integer startPos : lineStarts) {
                // Each earlier indent inserted one tab, so the stored starts shift right by
                // indentCount.
                int a = startPos.intValue() + indentCount;
                NumberMarginSpan marginSpan = findListSpanAt(a);
                // Indenting stops at the first item that is not an unordered list item, and the
                // later items stay unchanged.
                if (marginSpan == null || !marginSpan.text.endsWith("unorderlist")) {
                    break;
                }
                int currentLevel = marginSpan.level;
                int currentEnd = content.getSpanEnd(marginSpan);

                // The line just before the item sets its limit. A non-list line, or a list line
                // that is not unordered, stops indenting.
                NumberMarginSpan previousMarginSpan = findListSpanAt(a - 1);
                int previousLevel;
                if (previousMarginSpan != null && previousMarginSpan.text.endsWith("unorderlist")) {
                    previousLevel = previousMarginSpan.level;
                } else {
                    previousLevel = -1;
                }

                // an item can only be indented below a preceding list item of at least its level
                if (previousLevel < 0 || currentLevel > previousLevel) {
                    break;
                }
                String insertValue = "\t" + content.subSequence(a, currentEnd);

                isInternalEdit = true;
                // When the copied text includes the trailing newline, the replaced range stops
                // before it, so that newline stays in place.
                if (insertValue.endsWith("\n")) {
                    currentEnd--;
                    replaceRange(a, currentEnd, androidx.activity.result.c.e(1, 0, insertValue), true);
                } else {
                    replaceRange(a, currentEnd, insertValue, true);
                }
                isInternalEdit = false;

                indentCount++;
            }
            batching = false;

            if (indentCount > 0) {
                // Each indent adds one tab at an item's line start. The first tab lands at or
                // before the selection start, so the start moves by one and the end by
                // indentCount. Start 10, length 20 and 3 indented items give start 11, length 22,
                // ending at 33.
                range = new TextRange(range.start + 1, range.length + indentCount - 1);
            }

            refreshAfterEdit(range);

            int ss = range.start;
            setSelectionSafe(ss, range.length + ss);
            scrollToSelection();
        }
    }

    public final void toggleListPrefix() {
        int start = get_selection_start();
        int rawLength = get_selection_end() - get_selection_start();
        // The selection is widened to whole lines. A failed line lookup leaves nothing to do.
        int startLine = lineStart(start, content);
        int endLine = lineEnd(start + rawLength, content);

        TextRange adjusted;
        if (startLine >= 0 && endLine >= 0) {
            adjusted = new TextRange(startLine, endLine - startLine);
        } else {
            adjusted = null;
        }

        if (adjusted != null) {
            int skipStart = adjusted.start;

            // An empty line, or one holding only its newline, gets "- " at its start without any
            // span search.
            if (adjusted.length == 0 || (adjusted.length == 1 && content.charAt(skipStart) == '\n')) {
                changedDuringEdit = true;
                int a2 = adjusted.start;
                replaceRange(a2, a2, "- ", true);
            } else {
                int findStart = adjusted.start;
                ArrayList blockSpans = DisplayUtils.findSpans(content, findStart, adjusted.length + findStart, NumberMarginSpan.class);

                if (!blockSpans.isEmpty()) {
                    isInternalEdit = true;
                    int seo = get_selection_start();
                    int see = get_selection_end();
                    ArrayList<Integer> arrayList = new ArrayList<>();
                    Iterator iterator = blockSpans.iterator();
                    while (iterator.hasNext()) {
                        arrayList.add(Integer.valueOf(content.getSpanStart((NumberMarginSpan) iterator.next())));
                    }
                    int offset = 0;
                    batching = true;
                    Iterator<Integer> iterator2 = arrayList.iterator();
                    while (iterator2.hasNext()) {
                        // Span starts were captured before any edit, and offset adds the net
                        // length change of the earlier conversions. A four-character heading
                        // marker replaced by "- " gives 2 - 4 = -2, which moves every later start
                        // two characters back.
                        int i2 = iterator2.next().intValue() + offset;
                        NumberMarginSpan blockSpan = findListSpanAt(i2);
                        if (blockSpan == null) {
                            break;
                        }
                        String oldFlag = blockSpan.text;
                        int spane = content.getSpanEnd(blockSpan);
                        changedDuringEdit = true;
                        TextRange newRange;
                        // "sep" blocks are replaced whole by "- ", and unordered list items are
                        // left as they are. Marked blocks have their marker range replaced. Types
                        // matched by no branch get "- " inserted in front, adding 2 to offset.
                        if (!oldFlag.endsWith("sep")) {
                            if (oldFlag.endsWith("heading")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                // A selection end moves with an edit only when the edit starts at
                                // or before it.
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("unorderlist")) {
                                continue;
                            } else if (oldFlag.endsWith("orderedlist")) {
                                newRange = findOrderedListRange(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("quote")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (oldFlag.endsWith("codeblock")) {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            } else if (!oldFlag.endsWith("commentblock")) {
                                replaceRange(i2, i2, "- ", true);
                                offset += 2;
                                if (i2 <= seo) {
                                    seo += 2;
                                }
                                if (i2 <= see) {
                                    see += 2;
                                }
                            } else {
                                newRange = getSpanRangeAt(i2);
                                if (newRange == null) {
                                    continue;
                                }
                                replaceSpanText(newRange, "- ");
                                int length = 2 - newRange.length;
                                offset += length;
                                if (i2 <= seo) {
                                    seo += length;
                                }
                                if (i2 <= see) {
                                    see += length;
                                }
                            }
                        } else {
                            replaceRange(i2, spane, "- ", true);
                            int length = 2 - (spane - i2);
                            offset += length;
                            if (i2 <= seo) {
                                seo += length;
                            }
                            if (i2 <= see) {
                                see += length;
                            }
                        }
                    }
                    isInternalEdit = false;
                    // Here the refresh runs while batching is still set. In indentListItems it
                    // runs after batching is cleared.
                    refreshAfterEdit(adjusted);
                    batching = false;
                    setSelectionSafe(seo, see);
                }
            }
        }
    }

    /**
     * Inserts "![img:id?info?WxH?size]" over the selection and puts the cursor after it. When the
     * selection is inside a span, nothing is inserted and the listener gets the ai_no_image flag.
     */
    public final void insertImageMarkdown(int width, String imageId, String imageInfo, int height) {
        if (!isSelectionInsideSpan()) {
            SessionState sessionState = SessionState.getInstance();
            // This task starts before the selection is checked, so it runs even when the insert
            // returns early.
            TaskRunner.execute("co.renbevio.android.navimgr_set_sheet_thread", new androidx.browser.trusted.c(15, sessionState, imageId));
            int ss = get_selection_start();
            int se = get_selection_end();
            // With no selection, empty text inserts at 0. Otherwise the fallback start and length
            // are used, and a fallback start still below 0 aborts.
            if (ss < 0) {
                if (TextUtils.isEmpty(content)) {
                    ss = 0;
                    se = 0;
                } else {
                    ss = fallbackSelectionStart;
                    se = fallbackLength + ss;
                }
                if (ss < 0) {
                    return;
                }
            }
            String tempStr = "![img:" + imageId + "?" + imageInfo + "?" + width + "x" + height + "?" + ReadingSettings.getInstance().getImageSize() + "]";
            replaceRange(ss, se, tempStr, true);
            // imageId "a", imageInfo "b", 640 by 480 and size 1 give "![img:a?b?640x480?1]", which
            // is 20 characters, so the cursor lands at ss + 20.
            int cursorPos = tempStr.length() + ss;
            setSelectionSafe(cursorPos, cursorPos);
            scrollToSelection();
            return;
        }
        Reference artifact = listenerRef;
        if (artifact != null && artifact.get() != null) {
            ((EditorListener) listenerRef.get()).setFlag(pro.renbevio.android.R.string.ai_no_image, true);
        }
    }

    /**
     * After an edit, renumbers lists over the widened lines and restyles. With an empty cursor it
     * then completes markers and bracket pairs, and finally pushes the text to the sheet. The
     * completion steps call it again recursively.
     */
    public final void refreshAfterEdit(TextRange range) {
        TextRange adjusted = expandToLines(range);
        UndoHistory history = clipListener;
        // Lists are not renumbered while the undo history is applying.
        if (adjusted != null && !history.isApplying) {
            renumberLists(adjusted, true);
        }

        restyleVisibleText();

        // Completion runs only outside span application, undo replay and batched edits.
        if (!isApplyingSpans && !history.isApplying && !isBatchingEdits) {
            int pos2 = get_selection_start();
            boolean found2 = false;
            int start = -1;
            if (pos2 < content.length()) {
                TextRange tr = getRangeAt(pos2);
                if (tr != null) {
                    int ss = tr.start;
                    ArrayList colorSpans = DisplayUtils.findSpans(content, ss, tr.length + ss, ColorSpan.class);
                    if (!colorSpans.isEmpty()) {
                        ColorSpan colorSpan = (ColorSpan) colorSpans.get(0);
                        start = content.getSpanStart(colorSpan);
                        content.getSpanEnd(colorSpan);
                        found2 = true;
                    }
                }
            }
            if (found2 && start > 0) {
                ArrayList labelSpans = DisplayUtils.findSpans(content, start - 1, start, TextHolder.class);
                if (!labelSpans.isEmpty()) {
                    String label = ((TextHolder) labelSpans.get(0)).value;
                } else {
                    int ss = get_selection_start();
                    int se = get_selection_end();
                    if (shouldRestoreSelection()) {
                        setSelectionSafe(ss, se);
                    }
                }
            }

            if (!hasSelection()) {
                // charAt is reached only when the cursor is past 0.
                boolean boundaryStart = get_selection_start() == 0
                        || content.charAt(get_selection_start() - 1) == '\n';
                // at the end of a line: close an inline marker that was just opened
                if ((get_selection_start() >= content.length() || content.charAt(get_selection_start()) == '\n')
                        && !boundaryStart) {
                    int pos = get_selection_start();
                    int limit = pos - 1;
                    if (limit >= 0) {
                        char ch = content.charAt(limit);
                        ArrayList list = DisplayUtils.findSpans(content, limit, pos, TextHolder.class);
                        String spanValue;
                        boolean hasSpan;
                        if (!list.isEmpty()) {
                            spanValue = ((TextHolder) list.get(0)).value;
                            hasSpan = true;
                        } else {
                            spanValue = null;
                            hasSpan = false;
                        }
                        // A marker is kept only for "**", "*" and "`". It is also kept for "++",
                        // "~~" and "::" when the character before the cursor is not that marker's
                        // own character. Any other span value, or no span at all, clears it.
                        if (!hasSpan || !"**".equals(spanValue) && !"*".equals(spanValue) && !"`".equals(spanValue)
                                && (!"++".equals(spanValue) || ch == '+') && (!"~~".equals(spanValue) || ch == '~')
                                && (!"::".equals(spanValue) || ch == ':')) {
                            spanValue = null;
                        }
                        if (spanValue != null) {
                            insertLength = spanValue.length();
                            isInternalEdit = true;
                            batchDepth++;
                            replaceRange(get_selection_start(), get_selection_start(), spanValue, true);
                            batchDepth--;
                            isInternalEdit = false;
                            TextRange foundRange = new TextRange(pos, 0);
                            // isApplyingSpans makes the nested refreshAfterEdit skip this
                            // completion block, so the closing marker just inserted is not
                            // completed again.
                            isApplyingSpans = true;
                            refreshAfterEdit(foundRange);
                            isApplyingSpans = false;
                            // The cursor goes back to pos, which leaves it in front of the closing
                            // marker.
                            setSelectionSafe(pos, pos);
                        }
                    }
                }

                // insert the closing counterpart of a just typed bracket or quote
                if (ReadingSettings.getInstance().completeQuotes && !TextUtils.isEmpty(pendingText)) {
                    int pos = get_selection_start();
                    int limit = pos - 1;
                    if (limit >= 0) {
                        String currentChar = content.subSequence(limit, pos).toString();
                        if (pendingText.equals(currentChar)) {
                            String closing;
                            boolean insertBefore = false;
                            if (currentChar.equals("(")) {
                                closing = ")";
                            } else if (currentChar.equals("（")) {
                                closing = "）";
                            } else if (currentChar.equals("｛")) {
                                closing = "｝";
                            } else if (currentChar.equals("{")) {
                                closing = "}";
                            } else if (currentChar.equals("「")) {
                                closing = "」";
                            } else if (currentChar.equals("[")) {
                                closing = "]";
                            } else if (currentChar.equals("【")) {
                                closing = "】";
                            } else if (currentChar.equals("\"")) {
                                closing = "\"";
                            } else if (currentChar.equals("“")) {
                                closing = "”";
                            } else if (currentChar.equals("”")) {
                                closing = "“";
                                insertBefore = true;
                            } else if (currentChar.equals("‘")) {
                                closing = "’";
                            } else if (currentChar.equals("<")) {
                                closing = ">";
                            } else if (currentChar.equals("《")) {
                                closing = "》";
                            } else if (currentChar.equals("［")) {
                                closing = "］";
                            } else {
                                closing = null;
                            }

                            if (closing != null) {
                                // pendingText is cleared before the nested refresh, so that call
                                // does not complete the same character again.
                                pendingText = null;
                                isInternalEdit = true;
                                isApplyingSpans = true;
                                if (insertBefore) {
                                    replaceRange(limit, limit, closing, true);
                                } else {
                                    replaceRange(pos, pos, closing, true);
                                }
                                isApplyingSpans = false;
                                isInternalEdit = false;
                                refreshAfterEdit(new TextRange(pos, 0));
                                setSelectionSafe(pos, pos);
                            }
                        }
                    }
                    // Cleared even when no pair matched, so completion only ever concerns the
                    // character typed just before this refresh.
                    pendingText = null;
                }
            }
        }

        // isBatchingEdits lasts for one refresh and is cleared here on every path.
        isBatchingEdits = false;

        if (!skipSheetUpdate) {
            Sheet noteFile = sheet;
            if (noteFile != null) {
                String newContent = content.toString();
                // The sheet gets the whole text plus the start of the range passed in, not the
                // widened one.
                noteFile.updateContent(range.start, newContent);
                Reference artifact = listenerRef;
                if (artifact != null && artifact.get() != null) {
                    ((EditorListener) listenerRef.get()).applyStyle(content);
                }
                // Attachments and the search query are cleared only when a sheet is set and sheet
                // updates are not skipped.
                attachments.clear();
                lastSearchQuery = null;
            }
        }
    }
}

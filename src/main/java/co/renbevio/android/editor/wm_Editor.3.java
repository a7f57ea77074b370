package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.sync.TaskRunner;

import app.editor.ui.EditableText;
import app.editor.ui.EditorActionCallback;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.UndoHistory;

import markdown.AttributedString;
import markdown.MarkdownParser2;
import app.span.ChipSpan;
import app.span.LineHeightAdjustSpan;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;

/**
 * Lint asks for the AppCompat widget when EditText is extended directly. That warning is
 * suppressed here.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public boolean allowEdits;
    public boolean allowTouch;
    public boolean allowSpanEdit;
    public boolean autoContinue;
    public WeakReference listenerRef;
    public boolean hasPendingUpdate;
    public int lastCursor;
    public StringBuilder cellText;
    public Sheet sheet = null;
    public final ArrayList activeSpans = new ArrayList<>();
    public final HashMap spanMap = new HashMap<>();
    public final ArrayList blocks = new ArrayList<>();
    public final HashSet activeSpans2 = new HashSet<>();
    public TextPaint textPaint = null;
    public TextPaint codePaint3 = null;
    public Paint backgroundPaint = null;
    public Paint cursorPaint = null;
    public Paint borderPaint = null;
    public Paint dividerPaint = null;
    public Paint borderPaint2 = null;
    public Paint linePaint = null;
    public int cachedStart = 0;
    public int cachedEnd = 0;
    public boolean readOnly = false;
    public boolean loadingText = false;
    public boolean ignoreChanges = false;
    public boolean settingSelection = false;
    public boolean isInternalEdit = false;
    public EditableText content = null;
    public boolean hasHeadingStyle = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorActionCallback actionCallback;
    public final UndoHistory clipListener;
    public boolean isLayoutDirty;
    public boolean hasFocusPending;
    public boolean hasTouchDrag;
    public boolean hasPendingLayout;
    public final ArrayList pendingChanges;
    public boolean batching;
    /**
     * Span names in this set are passed to removeBlockSpan before their line is edited.
     */
    public final HashSet blockTypes;
    public String lastInputName;
    public TextPaint hintPaint;
    public boolean hasPendingNode;
    public boolean needsRedraw;
    /**
     * Guards the removal of list spans in onBackspace and onEnter.
     */
    public final Object lock;
    /**
     * When true, the next onBackspace or onEnter skips the whole-document hand-off.
     */
    public boolean applyingRewrite;

    /**
     * Removes one indent level from the unordered list lines in the selected block. Top-level
     * lines are only touched when firstLine is set. Empty content does nothing.
     */
    public final void unindentLists(boolean firstLine) {
        if (this.content.length() != 0) {
            // TextRange holds a start and a length in its end field, so the end offset is always
            // start + end.
            TextRange selectionRange = new TextRange(this.get_selection_start(), this.get_selection_end() - this.get_selection_start());
            TextRange blockRange = this.clampRange(selectionRange);
            ArrayList listSpans1 = DisplayUtils.getSpansInRange(this.content, blockRange.start, blockRange.start + blockRange.end, NumberMarginSpan.class);

            // Unindenting happens when firstLine is set, or when a nested list item starts exactly
            // at the block start.
            boolean shouldUnindent = firstLine;
            HashSet types = this.blockTypes;

            for (Object item : listSpans1) {
                NumberMarginSpan listSpans1Item = (NumberMarginSpan) item;
                if (types.contains(listSpans1Item.text)) {
                    this.removeBlockSpan(listSpans1Item);
                }

                int listSpansItemStart = this.content.getSpanStart(listSpans1Item);
                if (!shouldUnindent && blockRange.start == listSpansItemStart && listSpans1Item.level > 0) {
                    shouldUnindent = true;
                }
            }

            if (!shouldUnindent) {
                return;
            }
            ArrayList listSpans2 = DisplayUtils.getSpansInRange(this.content, blockRange.start, blockRange.start + blockRange.end, NumberMarginSpan.class);
            // Spans are edited from the last to the first. If the spans arrive in text order, this
            // means that shortening one line never moves the start of a line that is still waiting
            // to be processed.
            Collections.reverse(listSpans2);

            this.batching = true;
            int offset = 0;
            int top = 0;

            for (Object item : listSpans2) {
                NumberMarginSpan listSpans2Item = (NumberMarginSpan) item;
                String spanName = listSpans2Item.text;
                int unorderedLevel = listSpans2Item.level;
                if (spanName.endsWith("unorderlist") && (unorderedLevel > 0 || firstLine)) {
                    // A top-level line loses two leading characters, such as the "- " of "- item",
                    // which leaves "item". A nested line loses one leading indent character, so
                    // "\t- item" becomes "- item".
                    int trimCount = unorderedLevel == 0 ? 2 : 1;
                    int spanStart = this.content.getSpanStart(listSpans2Item);
                    int spanEnd = this.content.getSpanEnd(listSpans2Item);

                    // remove the deeper nested items that follow this line
                    nested:
                    while (true) {
                        TextRange lineRange = this.getRangeAt(spanStart);
                        if (lineRange == null) {
                            break;
                        }

                        int nextLineStart = lineRange.start + lineRange.end + 1;
                        if (this.content.length() <= nextLineStart) {
                            break;
                        }

                        ArrayList listSpans = DisplayUtils.getSpansInRange(this.content, nextLineStart, this.content.length(), NumberMarginSpan.class);
                        if (listSpans.isEmpty()) {
                            break;
                        }

                        for (Object child : listSpans) {
                            NumberMarginSpan listSpansItem = (NumberMarginSpan) child;
                            if (!listSpansItem.text.endsWith("unorderlist") || listSpansItem.level <= unorderedLevel) {
                                break;
                            }
                            String articleId = (String) this.spanMap.get(listSpansItem.text);
                            if (!TextUtils.isEmpty(articleId)) {
                                this.removeArticle(articleId);
                                // removeArticle changes the text, so the scan starts again from
                                // this line instead of continuing with stale spans.
                                continue nested;
                            }
                        }
                        // Reaching here means nothing deeper was removed in this pass, so the scan
                        // ends.
                        break;
                    }

                    // The span must cover at least trimCount characters, or substring throws.
                    String cleanedText = this.content.subSequence(spanStart, spanEnd).toString().substring(trimCount);

                    this.isInternalEdit = true;
                    // The trailing newline is left out of the replaced range, so the line break
                    // and the lines after it stay where they are.
                    if (cleanedText.endsWith("\n")) {
                        this.replaceRange(spanStart, spanEnd - 1, cleanedText.substring(0, cleanedText.length() - 1), true);
                    } else {
                        this.replaceRange(spanStart, spanEnd, cleanedText, true);
                    }

                    // The line is now trimCount characters shorter, so its old end moves left by
                    // that much. For example, a span from 10 to 20 with a trim of 2 now ends at
                    // 18.
                    int shiftedEnd = spanEnd - trimCount;
                    if (shiftedEnd < this.content.length()) {
                        String itemType = listSpans2Item.text;
                        ArrayList<Integer> childStarts = new ArrayList<>();
                        ArrayList following = DisplayUtils.getSpansInRange(this.content, shiftedEnd, this.content.length() - shiftedEnd, NumberMarginSpan.class);

                        for (Object next : following) {
                            NumberMarginSpan nextSpan = (NumberMarginSpan) next;
                            String nextFound = nextSpan.text;
                            int nextLevel = nextSpan.level;

                            // Spans of the same type as the trimmed item are skipped. The first
                            // span that is neither that type nor a deeper unordered item ends the
                            // scan.
                            if (!nextFound.equals(itemType)) {
                                if (!nextFound.endsWith("unorderlist") || nextLevel <= unorderedLevel) {
                                    break;
                                }
                                if (types.contains(nextFound)) {
                                    childStarts.add(this.content.getSpanStart(nextSpan));
                                }
                            }
                        }
                        if (!childStarts.isEmpty()) {
                            for (Integer childStart : childStarts) {
                                NumberMarginSpan childSpan = this.findListSpanAt(childStart);
                                if (types.contains(childSpan.text)) {
                                    this.removeBlockSpan(childSpan);
                                }
                            }
                        }

                        ArrayList listSpans3 = DisplayUtils.getSpansInRange(this.content, shiftedEnd, this.content.length() - shiftedEnd, NumberMarginSpan.class);
                        for (Object next : listSpans3) {
                            NumberMarginSpan nextSpan = (NumberMarginSpan) next;
                            int nextOffsetStart = this.content.getSpanStart(nextSpan);
                            String nextFoundItem = nextSpan.text;
                            int nextFoundLevel = nextSpan.level;

                            if (!nextFoundItem.equals(itemType)) {
                                if (!nextSpan.text.endsWith("unorderlist") || nextFoundLevel <= unorderedLevel) {
                                    break;
                                }
                                // Each deeper child loses one leading character so that it moves
                                // up one level together with its parent. The span start is read
                                // again on every pass, so earlier deletions do not shift it.
                                this.deleteRange(nextOffsetStart, nextOffsetStart + 1);
                            }
                        }
                    }

                    this.isInternalEdit = false;
                    // offset totals the characters removed across all lines. top keeps only the
                    // trim of the line that starts the block.
                    offset += trimCount;
                    if (spanStart == blockRange.start) {
                        top = trimCount;
                    }
                }

                this.batching = false;
            }

            if (offset > 0) {
                selectionRange.start -= top;
                // The start moves left by the trim of the line at the block start. The length
                // shrinks by the total trim minus that part. For example, start 10, length 30, and
                // two lines trimmed by 2 each with the first at the block start gives top 2 and
                // offset 4, so the selection becomes start 8, length 28.
                selectionRange.end = selectionRange.end - offset + top;
            }

            this.refreshAfterEdit(selectionRange);
            int selectionStart = selectionRange.start;
            // The range holds a length, so the end offset passed is start + length.
            this.setSelectionSafe(selectionStart, selectionRange.end + selectionStart);
            this.scrollToSelection();
        }
    }

    /**
     * Without a sheet, the view gets empty content and is disabled. A read-only sheet shows the
     * parsed spannable and disables the view. An editable sheet shows only the plain text.
     */
    public final void loadDocument() {
        Sheet lastSheet = this.sheet;
        if (lastSheet != null) {
            if (lastSheet.loaded && !this.readOnly) {
                lastSheet.unload();
            }
            // Styles are loaded before parseBlock so that the parse uses them.
            MarkdownParser2.getInstance().loadStyles();
            this.initResources();

            if (!TextUtils.isEmpty(this.sheet.text)) {
                // loadingText is true only while the parsed text is being set.
                this.loadingText = true;
                AttributedString parsed = MarkdownParser2.getInstance().parseBlock(-1, this.sheet.text, null, 0);

                // the spannable is built even when only the plain text is shown
                EditableText spannable = this.content = parsed.getSpannable(false);

                if (this.readOnly) {
                    this.setText(spannable);
                } else {
                    this.setText(parsed.text.toString());
                }

                // Clearing history after the load keeps the load itself from being an undoable
                // step.
                this.clipListener.clear();
                this.loadingText = false;
            } else {
                if (this.getEditableText() != null) {
                    this.getEditableText().clear();
                }
                this.content = new EditableText();
            }
            if (this.readOnly) {
                this.setEnabled(false);
            }
            return;
        }
        MarkdownParser2.getInstance().loadStyles();
        this.initResources();
        if (this.getEditableText() != null) {
            this.getEditableText().clear();
        }
        this.content = new EditableText();
        this.setEnabled(false);
    }

    /**
     * Returns true when the key was handled here.
     */
    public final boolean onBackspace() {
        if (!this.applyingRewrite && this.hasSelection()) {
            Reference ref = this.listenerRef;
            if (ref != null && ref.get() != null) {
                this.toggleBlock(false, true);
                // When a listener is present, a whole-document selection of at least five
                // characters is handed to a task on "main", and the key counts as consumed.
                if (this.get_selection_start() == 0 && this.get_selection_end() == this.content.length() && this.content.length() >= 5) {
                    TaskRunner.execute("main", new EditorTask(this, 8));
                    return true;
                }
            }
        }

        // applyingRewrite only skips the hand-off once. Every path past here clears it.
        this.applyingRewrite = false;

        TextRange r = this.getSelectionRange();
        NumberMarginSpan listSpan = this.findListSpanAt(r.start);
        int s = this.get_selection_start();
        int start = r.start;
        TextRange located = null;

        // For a nested unordered item inside span bounds, start moves to the end of that span's
        // range, which is start + length.
        if (this.findSpanBounds(start, null, null) && listSpan != null && listSpan.text.endsWith("unorderlist") && listSpan.level > 0) {
            TextRange sp = this.getSpanRangeAt(start);
            if (sp != null) {
                start = sp.start + sp.end;
            }
        }

        // This only applies with the cursor at that start, no selection, and text before it.
        if (s == start && !this.hasSelection() && r.start > 0) {
            NumberMarginSpan prevSpan = this.findListSpanAt(r.start - 1);
            if (prevSpan != null && prevSpan.text.endsWith("unorderlist") && prevSpan.numbered) {
                // The loop repeats while a LineHeightAdjustSpan still sits just before the cursor.
                for (LineHeightAdjustSpan imgSpan = this.getImageSpanAt(r.start - 1);
                     imgSpan != null; imgSpan = this.getImageSpanAt(r.start - 1)) {
                    NumberMarginSpan imgOwner = this.findListSpanAt(this.content.getSpanStart(imgSpan) - 1);
                    if (imgOwner != null) {
                        this.removeBlockSpan(imgOwner);
                    }
                }
            }
        }

        boolean result;
        end:
        {
            if (r.end != 0 && !this.hasSelection() && listSpan != null) {
                String spanType = listSpan.text;
                span:
                {
                    if (spanType.endsWith("unorderlist")) {
                        int deleteStart = r.start;
                        int trim = s - deleteStart;
                        String prefix = this.content.subSequence(deleteStart, s).toString();
                        int len = prefix.length();

                        // skip the leading tabs and spaces
                        int indent;
                        int next;
                        // indent counts the leading tabs and spaces before the marker. For
                        // example, the prefix "\t- " gives indent 1 and marker "- ".
                        for (indent = 0; indent < len; indent = next) {
                            next = indent + 1;
                            if (!"\t ".contains(prefix.substring(indent, next))) {
                                break;
                            }
                        }

                        String marker;
                        if (indent >= len) {
                            marker = "";
                        } else {
                            marker = prefix.substring(indent);
                        }

                        if (marker.equals("* ") || marker.equals("- ") || marker.equals("+ ") || marker.equals("• ")) {
                            if (this.blockTypes.contains(spanType)) {
                                this.removeBlockSpan(listSpan);
                            }

                            // an indented marker also takes the preceding line break
                            if (deleteStart > 0 && indent > 0 && this.content.charAt(deleteStart - 1) == '\n') {
                                trim++;
                                deleteStart--;
                            }

                            this.deleteRange(deleteStart, deleteStart + trim);
                            // The cursor moves left by exactly what was removed. For example, s 12
                            // with trim 2 lands at 10. With the preceding newline taken as well,
                            // trim becomes 3 and the cursor lands at 9.
                            int shifted = s - trim;
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("orderedlist")) {
                        // At least one digit plus ". " is needed. For example, the prefix "12. "
                        // has length 4 and leaves the number "12".
                        if (s - r.start >= 3) {
                            String prefix = this.content.subSequence(r.start, s).toString();
                            String number = prefix.substring(0, prefix.length() - 2);

                            if (TextUtils.isDigitsOnly(number) && !TextUtils.isEmpty(number) && prefix.endsWith(". ")) {
                                this.deleteRange(r.start, prefix.length() + r.start);
                                int shifted = s - prefix.length();
                                this.setSelectionSafe(shifted, shifted);
                                break span;
                            }
                        }
                    } else if (spanType.endsWith("heading")) {
                        String prefix_1 = this.content.subSequence(r.start, s).toString();

                        // Only one to six hashes followed by a single space count. Any other
                        // prefix falls through to the bracket check.
                        if (prefix_1.equals("# ") || prefix_1.equals("## ") || prefix_1.equals("### ") || prefix_1.equals("#### ")
                                || prefix_1.equals("##### ") || prefix_1.equals("###### ")) {
                            this.deleteRange(r.start, prefix_1.length() + r.start);
                            int shifted = s - prefix_1.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("quote")) {
                        String prefix_2 = this.content.subSequence(r.start, s).toString();

                        if (prefix_2.equals("> ")) {
                            this.deleteRange(r.start, prefix_2.length() + r.start);
                            int shifted = s - prefix_2.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("codeblock")) {
                        String prefix_3 = this.content.subSequence(r.start, s).toString();

                        if (prefix_3.equals("`` ")) {
                            this.deleteRange(r.start, prefix_3.length() + r.start);
                            int shifted = s - prefix_3.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    } else if (spanType.endsWith("commentblock")) {
                        String prefix_4 = this.content.subSequence(r.start, s).toString();

                        if (prefix_4.equals("%% ")) {
                            this.deleteRange(r.start, prefix_4.length() + r.start);
                            int shifted = s - prefix_4.length();
                            this.setSelectionSafe(shifted, shifted);
                            break span;
                        }
                    }

                    // The bracket pair check needs the option turned on and a cursor strictly
                    // inside the text, so that both s - 1 and s + 1 are valid offsets.
                    if (!ReadingSettings.getInstance().completeQuotes || s >= this.content.length() || s <= 0) {
                        result = false;
                        break end;
                    }

                    // delete an empty pair of brackets around the cursor
                    String before = this.content.subSequence(s - 1, s).toString();
                    String after = this.content.subSequence(s, s + 1).toString();
                    if (!(before.equals("(") && after.equals(")") || before.equals("（") && after.equals("）")
                            || before.equals("{") && after.equals("}") || before.equals("「") && after.equals("」")
                            || before.equals("[") && after.equals("]") || before.equals("【") && after.equals("】")
                            || before.equals("<") && after.equals(">") || before.equals("《") && after.equals("》"))) {
                        result = false;
                        break end;
                    }
                    // Both brackets go together, and the cursor ends up where the opening bracket
                    // was.
                    this.deleteRange(s - 1, s + 1);
                    this.setSelectionSafe(s - 1, s - 1);
                }
                // Every handled prefix breaks out of the inner block and lands here as consumed.
                result = true;
            } else {
                result = false;
            }
        }

        if (!result) {
            this.toggleBlock(false, false);
            if (this.hasSelection()) {
                this.deleteRange(this.get_selection_start(), this.get_selection_end());
                return true;
            }

            int where = this.get_selection_start();
            // At offset 0 there is nothing to delete, and false is returned.
            if (where > 0) {
                int deleteStart = where - 1;

                // A chip just before the cursor is deleted as a whole. located holds its start and
                // its length.
                ChipSpan chipSpan = this.getSpanAt(deleteStart);
                if (chipSpan != null) {
                    int chipStart = this.content.getSpanStart(chipSpan);
                    int chipEnd = this.content.getSpanEnd(chipSpan);
                    located = new TextRange(chipStart, chipEnd - chipStart);
                }

                if (located != null) {
                    synchronized (this.lock) {
                        // Every list span at the cursor is stripped from content, from the view
                        // text and from activeSpans2. The last name stripped stays in
                        // lastInputName.
                        for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                            this.lastInputName = spanAtCursor.text;
                            this.content.removeSpan(spanAtCursor);
                            this.getEditableText().removeSpan(spanAtCursor);
                            this.activeSpans2.remove(spanAtCursor);
                        }

                        // a chip is deleted as a whole
                        this.deleteRange(located.start, located.end + located.start);
                    }
                    return true;
                }

                // keep surrogate pairs together
                if (Character.isLowSurrogate(this.content.charAt(deleteStart)) && deleteStart > 0) {
                    // The high half sits one character earlier, so both halves of the pair are
                    // deleted.
                    deleteStart = where - 2;
                }

                if (this.replaceText(deleteStart, where, "")) {
                    synchronized (this.lock) {
                        for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                            this.lastInputName = spanAtCursor.text;
                            this.content.removeSpan(spanAtCursor);
                            this.getEditableText().removeSpan(spanAtCursor);
                            this.activeSpans2.remove(spanAtCursor);
                        }

                        this.deleteRange(deleteStart, where);
                    }
                    return true;
                }
                return true;
            }
        }
        return result;
    }

    /**
     * Replaces the range from offset to mEnd in the view text. The cursor is hidden for the whole
     * edit.
     */
    public final void replaceRange(int offset, int mEnd, String keyTitle, boolean offsetCursor) {
        Editable mbs = this.getEditableText();

        this.setCursorVisible(false);

        this.settingSelection = true;
        // settingSelection is true only around this call, so selection handling can tell that the
        // move comes from here.
        super.setSelection(offset, offset);
        this.settingSelection = false;

        // isLayoutDirty is true only while the replace runs.
        this.isLayoutDirty = true;
        mbs.replace(offset, mEnd, keyTitle);
        this.isLayoutDirty = false;

        if (offsetCursor) {
            // The cursor goes after the inserted text, capped at the text length. For example,
            // offset 5 with "abc" puts it at 8.
            int shifted = keyTitle.length() + offset;
            if (shifted > mbs.length()) {
                shifted = mbs.length();
            }

            this.setSelectionSafe(shifted, shifted);
        }

        this.setCursorVisible(true);
    }

    public final boolean onEnter() {
        // A blocked Enter with no selection is consumed without any edit.
        if (!this.hasSelection() && this.isEnterBlocked()) {
            return true;
        }

        if (!this.applyingRewrite && this.hasSelection()) {
            Reference ref = this.listenerRef;
            if (ref != null && ref.get() != null) {
                this.toggleBlock(false, true);
                if (this.get_selection_start() == 0 && this.get_selection_end() == this.content.length() && this.content.length() >= 5) {
                    // This is the same whole-document hand-off as in onBackspace, with a different
                    // task code.
                    TaskRunner.execute("main", new EditorTask(this, 5));
                    return true;
                }
            }
        }

        this.applyingRewrite = false;

        HashSet list = this.blockTypes;
        TextRange r = this.getSelectionRange();
        boolean result;

        if (r.end != 0) {
            if (this.hasSelection()) {
                NumberMarginSpan listSpan = this.findListSpanAt(r.start);
                // A selection of exactly one newline inside an unordered list is consumed without
                // any edit.
                if (listSpan == null || !listSpan.text.endsWith("unorderlist") || this.get_selection_end() - this.get_selection_start() != 1
                        || this.content.charAt(this.get_selection_start()) != '\n') {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                NumberMarginSpan listSpan = this.findListSpanAt(r.start);
                int offset_2 = this.get_selection_start();
                if (listSpan == null) {
                    result = false;
                } else {
                    String spanName = listSpan.text;
                    int lineEnd = r.start + r.end;

                    if (spanName.endsWith("unorderlist")) {
                        // This only applies when the line ends in a newline and the cursor sits
                        // just before it.
                        if (!this.content.subSequence(r.start, lineEnd).toString().endsWith("\n") || offset_2 != lineEnd - 1) {
                            result = false;
                        } else {
                            if (list.contains(spanName)) {
                                this.removeBlockSpan(listSpan);
                            }

                            int deleteCount = 1;
                            if (lineEnd < this.content.length()) {
                                NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                                if (nextSpan != null && nextSpan.text != null && nextSpan.text.endsWith("unorderlist")) {
                                    if (list.contains(nextSpan.text)) {
                                        this.removeBlockSpan(nextSpan);
                                    }

                                    TextRange blockRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan));
                                    if (blockRange != null && blockRange.end > 0) {
                                        // The deletion covers the newline plus the following
                                        // item's whole length. For example, a following item of
                                        // length 6 gives a deleteCount of 7.
                                        deleteCount = blockRange.end + 1;
                                    }
                                }
                            }

                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        }
                    } else if (spanName.endsWith("quote")) {
                        if (lineEnd < this.content.length() && lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n'
                                && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("quote")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.end > 0) {
                                deleteCount = ownerRange.end + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (spanName.endsWith("codeblock")) {
                        if (lineEnd < this.content.length() && lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n'
                                && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("codeblock")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.end > 0) {
                                deleteCount = ownerRange.end + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (spanName.endsWith("commentblock") && lineEnd < this.content.length()) {
                        if (lineEnd > 0 && this.content.charAt(lineEnd - 1) == '\n' && offset_2 == lineEnd - 1) {
                            NumberMarginSpan nextSpan = this.findListSpanAt(lineEnd);
                            int deleteCount;
                            TextRange ownerRange;
                            if (nextSpan != null && nextSpan.text.endsWith("commentblock")
                                    && (ownerRange = this.getSpanRangeAt(this.content.getSpanStart(nextSpan))) != null && ownerRange.end > 0) {
                                deleteCount = ownerRange.end + 1;
                            } else {
                                deleteCount = 1;
                            }
                            this.deleteRange(offset_2, deleteCount + offset_2);
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                }
            }
        } else {
            result = false;
        }

        if (!result) {
            this.toggleBlock(true, false);
            if (this.hasSelection()) {
                this.deleteRange(this.get_selection_start(), this.get_selection_end());
                return true;
            }

            int where = this.get_selection_start();
            // List spans at the cursor are removed, but result stays false.
            if (where >= 0) {
                synchronized (this.lock) {
                    for (NumberMarginSpan spanAtCursor = this.findListSpanAt(where); spanAtCursor != null; spanAtCursor = this.findListSpanAt(where)) {
                        this.lastInputName = spanAtCursor.text;
                        this.content.removeSpan(spanAtCursor);
                        this.getEditableText().removeSpan(spanAtCursor);
                        this.activeSpans2.remove(spanAtCursor);
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * The range holds a start and a length, so the end offset is start + length.
     */
    public final void replaceSpanText(TextRange range, String text) {
        this.replaceRange(range.start, range.end + range.start, text, true);
    }
}

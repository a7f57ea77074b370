package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.widget.EditText;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import app.sync.TaskRunner;
import app.sync.DisplayUtils;

import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.StyleInfo;
import app.editor.ui.EditorListener;
import app.editor.ui.CheckboxRegion;
import app.editor.ui.SuggestionTask;
import app.editor.ui.InsertTextTask;
import app.editor.ui.EditorCursorTask;

import app.span.NumberMarginSpan;

import app.sheet.Sheet;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public boolean initialized;
    public boolean dragging;
    public WeakReference listenerRef;
    public boolean restoring;
    public int lastLineCount;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final HashMap checkboxRegions = new HashMap<>();
    public final HashSet pendingSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public Bitmap checkedBitmap = null;
    public Bitmap uncheckedBitmap = null;
    public Bitmap bulletBitmap = null;
    public Paint linePaint = null;
    public Paint quotePaint = null;
    public Paint codePaint = null;
    public TextPaint numberPaint = null;
    public Paint highlightPaint = null;
    public Paint bulletPaint = null;
    public Paint borderPaint = null;
    public Paint selectionPaint = null;
    public int gutterWidth = 0;
    public boolean layoutDirty = false;
    public boolean focusPending = false;
    public boolean cursorMoved = false;
    public String pendingText = null;
    public boolean batching = false;
    public boolean isInternalEdit = false;
    public int scrollOffset = 0;
    public boolean anchorAtStart = false;
    public EditableText content = null;
    public boolean inspecting = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public ActionMode actionMode = null;
    public String lastSearchQuery;
    public boolean hasPendingNode;
    public boolean hasTouchDrag;
    public boolean allowEdit;
    public boolean allowSpanEdit;
    public boolean isBatchingEdits;
    public final HashSet blockTypes;
    public final HashMap headingIndex;
    public boolean autoContinue;
    public boolean insertingAi;

    // Key codes: 66 enter, 67 delete, 112 forward delete, 61 tab, 19-22 arrows
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // pendingText is cleared on every key press, before any branch runs.
        this.pendingText = null;
        if (keyCode != 66) {
            if (keyCode == 67) {
                if (onBackspace()) {
                    return true;
                }
            } else if (keyCode == 112) {
                // Forward delete (KEYCODE_FORWARD_DEL, 112) goes to onEnter. The key is consumed
                // only when that call returns true.
                if (onEnter()) {
                    return true;
                }
            } else {
                if (keyCode == 61) {
                    if (!event.isShiftPressed()) {
                        // Tab without Shift. If the cursor is inside a chip span, the cursor jumps
                        // past it. Otherwise list items are indented.
                        TextRange span = findSpanAt(get_selection_start());
                        if (span != null) {
                            int index = span.start + span.length;
                            setSelectionSafe(index, index);
                        } else {
                            indentListItems();
                        }
                        // Runs after both paths, on the selection widened to whole lines. Tab is
                        // always consumed here.
                        toggleBlock(expandToLines(new TextRange(get_selection_start(), get_selection_end() - get_selection_start())), false);
                        return true;
                    }
                    // Outdent
                    if (isInUnorderedList2()) {
                        // Shift+Tab outdents only inside an unordered list. It is consumed either
                        // way, so it never reaches the default handling.
                        unindentLists(false);
                        return true;
                    }
                    return true;
                }
                if (keyCode == 19) {
                    if (event.isShiftPressed()) {
                        // scrollOffset holds the direction of keyboard selection growth. Positive
                        // values mean the end is being moved and negative values mean the start
                        // is. A magnitude of 1 comes from line moves and 2 from character moves. 0
                        // means the last move found no target.
                        if (this.scrollOffset > 0) {
                            this.anchorAtStart = false;
                            int offset = get_selection_end();
                            // Shift+Up while the selection was grown downward pulls its end back
                            // by one line, to the offset at the same x position on the line above.
                            // On the first line the end stays where it is.
                            int lineIndex = getLayout().getLineForOffset(offset);
                            if (lineIndex > 0) {
                                Layout layout = getLayout();
                                lineIndex--;
                                offset = layout.getOffsetForHorizontal(lineIndex,
                                        getLayout().getPrimaryHorizontal(offset));
                            }
                            if (offset >= 0) {
                                // If the new end is still after the start, the selection just
                                // shrinks and keeps its direction.
                                if (offset > get_selection_start()) {
                                    // The direction is copied before setSelection and written back
                                    // after it, so it stays the same across the call.
                                    int direction = this.scrollOffset;
                                    setSelection(get_selection_start(), offset);
                                    this.scrollOffset = direction;
                                    return true;
                                }
                                // The end has crossed above the start, so the old start becomes
                                // the far end. The direction flips to upward.
                                setSelection(offset, get_selection_start());
                                this.scrollOffset = -1;
                                return true;
                            }
                            this.scrollOffset = 0;
                            return true;
                        }
                        // Otherwise Shift+Up grows the start upward by one line. The start changes
                        // only when the target lies before it.
                        this.anchorAtStart = true;
                        int offset = get_selection_start();
                        int lineIndex = getLayout().getLineForOffset(offset);
                        if (lineIndex > 0) {
                            offset = getLayout().getOffsetForHorizontal(lineIndex - 1,
                                    getLayout().getPrimaryHorizontal(offset));
                        }
                        if (offset >= 0 && offset < get_selection_start()) {
                            setSelection(offset, get_selection_end());
                        }
                        this.scrollOffset = -1;
                        return true;
                    }
                } else if (keyCode == 20) {
                    // Alt+Down calls the listener's init, when a listener is still referenced, and
                    // then carries on with normal Down handling.
                    if (event.isAltPressed()) {
                        Reference listener = this.listenerRef;
                        if (listener != null && listener.get() != null) {
                            ((EditorListener) this.listenerRef.get()).init();
                        }
                    }
                    if (event.isShiftPressed()) {
                        // Shift+Down while the selection was grown upward moves its start down one
                        // line. A negative offset from getOffsetOnNextLine ends the move with
                        // direction 0.
                        if (this.scrollOffset < 0) {
                            this.anchorAtStart = true;
                            int offset = getOffsetOnNextLine(get_selection_start());
                            if (offset >= 0) {
                                // If the new start is still before the end, the selection shrinks
                                // and keeps its direction. Otherwise it flips, and the old end
                                // becomes the anchor.
                                if (offset < get_selection_end()) {
                                    int direction = this.scrollOffset;
                                    setSelectionSafe(offset, get_selection_end());
                                    this.scrollOffset = direction;
                                    return true;
                                }
                                setSelectionSafe(get_selection_end(), offset);
                                this.scrollOffset = 1;
                                return true;
                            }
                            this.scrollOffset = 0;
                            return true;
                        }
                        this.anchorAtStart = false;
                        // Otherwise Shift+Down grows the end down by one line. The end changes
                        // only when the target lies past the start.
                        int offset = getOffsetOnNextLine(get_selection_end());
                        if (offset > get_selection_start()) {
                            this.cursorMoved = true;
                            setSelectionSafe(get_selection_start(), offset);
                        }
                        this.scrollOffset = 1;
                        return true;
                    }
                    // Plain Down only sets cursorMoved and then gets the default handling.
                    this.cursorMoved = true;
                } else if (keyCode == 21) {
                    if (event.isShiftPressed()) {
                        // Shift+Left while grown rightward shrinks the end by one character.
                        // Otherwise it grows the start left, if canMoveLeft allows.
                        if (this.scrollOffset > 0 && hasSelection()) {
                            this.anchorAtStart = false;
                            int direction = this.scrollOffset;
                            setSelection(get_selection_start(), get_selection_end() - 1);
                            this.scrollOffset = direction;
                            return true;
                        }
                        if (canMoveLeft()) {
                            this.anchorAtStart = true;
                            setSelection(get_selection_start() - 1, get_selection_end());
                            this.scrollOffset = -2;
                            return true;
                        }
                        // Shift+Left is consumed even when the selection cannot grow.
                        return true;
                    }
                } else if (keyCode == 22) {
                    if (event.isShiftPressed()) {
                        if (this.scrollOffset < 0 && hasSelection()) {
                            int direction = this.scrollOffset;
                            this.cursorMoved = true;
                            this.anchorAtStart = true;
                            setSelection(get_selection_start() + 1, get_selection_end());
                            this.scrollOffset = direction;
                            return true;
                        }
                        if (canMoveRight()) {
                            this.cursorMoved = true;
                            setSelection(get_selection_start(), get_selection_end() + 1);
                            this.scrollOffset = 2;
                            return true;
                        }
                        return true;
                    }
                    this.cursorMoved = true;
                } else {
                    // Ctrl+B (KEYCODE_B, 30) applies the "**" marker. Ctrl+I (KEYCODE_I, 37)
                    // applies "*".
                    if (keyCode == 30 && event.isCtrlPressed()) {
                        applyMarker("**");
                        return true;
                    }
                    if (keyCode == 37 && event.isCtrlPressed()) {
                        applyMarker("*");
                        return true;
                    }
                    if (keyCode == 68 && event.isCtrlPressed()) {
                        // Ctrl plus the grave key (KEYCODE_GRAVE, 68). When the cursor sits at the
                        // very end of text that lacks a trailing newline, it is moved back one
                        // character so the lookup finds the last line's span. For example, "abc"
                        // with the cursor at 3 looks at offset 2.
                        int position = get_selection_start();
                        if (position == this.content.length() && !this.content.toString().endsWith("\n")
                                && this.content.length() > 0) {
                            position--;
                        }
                        int length = this.content.length();
                        String style = "";
                        NumberMarginSpan span;
                        int spanEnd;
                        int spanStart;
                        // With no span at the position, style stays empty and spanStart and
                        // spanEnd are both -1.
                        if (position < length && (span = findListSpanAt(position)) != null) {
                            spanStart = this.content.getSpanStart(span);
                            spanEnd = this.content.getSpanEnd(span);
                            String spanStyle = span.text;
                            NumberMarginSpan prevSpan;
                            // A span holding only a newline: look at the span before it
                            if (spanStyle.endsWith("normal") && this.content.subSequence(spanStart, spanEnd).toString().equals("\n")
                                    && spanStart > 0 && (prevSpan = findListSpanAt(spanStart - 1)) != null) {
                                spanStart = this.content.getSpanStart(prevSpan);
                                spanEnd = this.content.getSpanEnd(prevSpan);
                                String prevStyle = prevSpan.text;
                                // A blank line inherits its neighbour's style only when that
                                // neighbour is a heading. Otherwise style stays empty.
                                if (prevStyle.endsWith("heading")) {
                                    style = prevStyle;
                                }
                            } else {
                                style = spanStyle;
                            }
                        } else {
                            spanStart = -1;
                            spanEnd = -1;
                        }
                        // A style with a checkbox region takes priority over both the pendingSpans
                        // check and the list walk.
                        CheckboxRegion region = (CheckboxRegion) this.checkboxRegions.get(style);
                        if (region != null) {
                            TaskRunner.execute("main", new SuggestionTask(this, region, 0));
                            return true;
                        }
                        // Focus is cleared before the insert task is queued. The task receives the
                        // span start with mode 0, while the list path below uses mode 1.
                        if (this.pendingSpans.contains(style)) {
                            clearFocus();
                            TaskRunner.execute("main", new InsertTextTask(this, style, spanStart, 0));
                            return true;
                        }
                        // Walk back through the preceding spans to find where this list begins
                        if (style.endsWith("unorderlist")) {
                            // Gathers every NumberMarginSpan from the start of the text up to the
                            // end of the current line's span. The walk below moves spanStart
                            // backward through them to find where the current unordered list
                            // begins.
                            ArrayList spans = DisplayUtils.spansInRange(this.content, 0, spanEnd, NumberMarginSpan.class);
                            boolean sawBlankLine = false;
                            int previousStart = -1;
                            String previousStyle = null;
                            String listStyle;
                            int listStart;
                            search: {
                                if (!spans.isEmpty()) {
                                    // After the reverse, the walk runs in the opposite order to
                                    // what spansInRange returned. previousStart and previousStyle
                                    // always hold the position and style from one step earlier in
                                    // the walk.
                                    Collections.reverse(spans);
                                    int size = spans.size();
                                    String currentStyle = style;
                                    for (int index = 0; index < size; index++) {
                                        NumberMarginSpan checkSpan = (NumberMarginSpan) spans.get(index);
                                        int checkStart = this.content.getSpanStart(checkSpan);
                                        int checkEnd = this.content.getSpanEnd(checkSpan);
                                        String checkStyle = checkSpan.text;
                                        // Spans with exactly the starting style count as part of
                                        // the same list and never stop the walk.
                                        if (!checkStyle.equals(style)) {
                                            // An unordered-list span of a different style stops
                                            // the walk only after a blank line has been seen. The
                                            // result is then the span just before that blank line.
                                            // Without a blank line, the different style is taken
                                            // in as part of the list.
                                            if (checkStyle.endsWith("unorderlist")) {
                                                if (sawBlankLine) {
                                                    listStart = previousStart;
                                                    listStyle = previousStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                            } else if (checkStyle.endsWith("normal") && checkEnd - checkStart == 1) {
                                                // A "normal" span of length 1 is a blank line. The
                                                // first one is stepped over, so a list can continue
                                                // across a single blank line. A second blank line
                                                // ends the walk at the span before it.
                                                if (sawBlankLine) {
                                                    listStart = previousStart;
                                                    listStyle = previousStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                sawBlankLine = true;
                                            } else {
                                                // A heading ends the list, and the heading itself
                                                // becomes the start and style passed on.
                                                if (checkStyle.endsWith("heading")) {
                                                    listStart = checkStart;
                                                    listStyle = checkStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                // Any other style with no blank line in between ends
                                                // the list at the last span reached, keeping the
                                                // style of that span.
                                                if (!sawBlankLine) {
                                                    listStart = spanStart;
                                                    listStyle = currentStyle;
                                                    style = currentStyle;
                                                    break search;
                                                }
                                                // Any other style after a blank line falls back to
                                                // the span just before the blank line.
                                                listStart = previousStart;
                                                listStyle = previousStyle;
                                                style = currentStyle;
                                                break search;
                                            }
                                        }
                                        // The bookkeeping runs only for spans that did not stop
                                        // the walk. It moves the candidate start one span further
                                        // back.
                                        previousStart = spanStart;
                                        previousStyle = currentStyle;
                                        currentStyle = checkStyle;
                                        spanStart = checkStart;
                                    }
                                    // Reached only when the walk used up every span without a
                                    // stop, or when there were no spans at all. In both cases
                                    // listStyle is null and listStart is -1.
                                    style = currentStyle;
                                }
                                listStyle = null;
                                listStart = -1;
                            }
                            // With no stop found, a blank line seen along the way means the list
                            // starts at the span before it. Otherwise it starts at the last span
                            // reached, or at the original span if there were none.
                            if (listStyle == null) {
                                if (sawBlankLine) {
                                    spanStart = previousStart;
                                    listStyle = previousStyle;
                                } else {
                                    listStyle = style;
                                }
                            } else {
                                spanStart = listStart;
                            }
                            // The insert task runs only when a start position was found. spanStart
                            // stays -1 if no list span covered the cursor.
                            if (listStyle != null && spanStart >= 0) {
                                TaskRunner.execute("main", new InsertTextTask(this, listStyle, spanStart, 1));
                            }
                        }
                        return true;
                    }
                    // Ctrl+Shift+Z (KEYCODE_Z, 54) runs handleTouchSequence and is consumed.
                    if (keyCode == 54 && event.isCtrlPressed() && event.isShiftPressed()) {
                        handleTouchSequence();
                        return true;
                    }
                }
            }
        } else {
            // Enter (KEYCODE_ENTER, 66). Any path that leaves the handled block reaches the
            // default newline handling below. Paths that complete inside it consume the key.
            TextRange line = getSelectionRange();
            NumberMarginSpan span = findListSpanAt(line.start);
            int selStart = get_selection_start();
            handled: {
                // An empty range or a line without a list span gets the default Enter.
                if (line.length != 0 && span != null) {
                    int number = span.number;
                    int level = span.level;
                    String style = span.text;
                    listDone: {
                        TextRange chip;
                        // When the cursor is inside a chip span and nothing is selected, Enter
                        // only moves the cursor past the chip. No newline is inserted.
                        if (!hasSelection() && (chip = findSpanAt(get_selection_start())) != null) {
                            int chipEnd = chip.start + chip.length;
                            setSelectionSafe(chipEnd, chipEnd);
                        } else if (style.endsWith("unorderlist")) {
                            String lineText = getWordAt(line.start);
                            HashSet set = this.blockTypes;
                            // blockTypes decides whether the unordered style uses the task-style
                            // handling below or the plain bullet handling further down.
                            if (set.contains(style)) {
                                boolean selected = hasSelection();
                                HashMap map = this.headingIndex;
                                // At the end of the line means either just before the line's
                                // trailing newline or at the range end when the line has none.
                                if (!selected && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                        || selStart == line.start + line.length)) {
                                    int lineEnd = line.start + line.length;
                                    SpannableStringBuilder text = this.content;
                                    // Scans forward from the end of this line. Consecutive
                                    // numbered unordered-list spans are skipped, and markedStart
                                    // keeps the last of them. The first span of any other kind
                                    // sets nextStart and stops the scan.
                                    ArrayList list = DisplayUtils.spansInRange(text, lineEnd, text.length(), NumberMarginSpan.class);
                                    int markedStart = -1;
                                    int nextStart = -1;
                                    if (!list.isEmpty()) {
                                        int size = list.size();
                                        for (int index = 0; index < size; index++) {
                                            NumberMarginSpan next = (NumberMarginSpan) list.get(index);
                                            int start = this.content.getSpanStart(next);
                                            if (next.text.endsWith("unorderlist") && next.numbered) {
                                                markedStart = start;
                                            } else {
                                                nextStart = start;
                                                break;
                                            }
                                        }
                                    }
                                    // Nothing follows the numbered run. Without a numbered run
                                    // either, the default Enter is used.
                                    if (nextStart < 0) {
                                        if (markedStart < 0) {
                                            break handled;
                                        }
                                        // isBatchingEdits stays true across both edits below and
                                        // is cleared before the style is reapplied.
                                        this.isBatchingEdits = true;
                                        String markedText = getWordAt(markedStart);
                                        // The last numbered item needs its own newline before a
                                        // new item can be placed after it. Its span is marked
                                        // numbered again after the replace.
                                        if (!markedText.endsWith("\n")) {
                                            int markedEnd = nextLineStart(markedStart, this.content);
                                            // isInternalEdit is true only while the editor's own
                                            // replace or delete call runs, and is reset right
                                            // after. The same pattern repeats throughout this
                                            // method.
                                            this.isInternalEdit = true;
                                            replaceRange(markedStart, markedEnd, markedText.concat("\n"), true);
                                            this.isInternalEdit = false;
                                            findListSpanAt(markedStart).numbered = true;
                                        }
                                        // The new item goes at the start of the line after the
                                        // last numbered item. It gets one tab per level of the
                                        // current item, then "- ".
                                        int insertAt = nextLineStart(markedStart, this.content);
                                        StringBuilder tabs = new StringBuilder();
                                        for (int count = 0; count < level; count++) {
                                            tabs.append("\t");
                                        }
                                        StringBuilder item = tabs.append("- ");
                                        this.isInternalEdit = true;
                                        replaceRange(insertAt, insertAt, item.toString(), true);
                                        this.isInternalEdit = false;
                                        this.isBatchingEdits = false;
                                        StyleInfo info = (StyleInfo) map.get(style);
                                        if (info != null && info.active) {
                                            String name = info.name;
                                            applyBlockStyle(info.kind, info.level, name, false);
                                        }
                                        // In this path the cursor always moves to the end of the
                                        // whole text.
                                        int endPos = this.content.length();
                                        setSelectionSafe(endPos, endPos);
                                        refreshAfterEdit(line);
                                    } else {
                                        // Membership in blockTypes carries over from the following
                                        // span to the inserted line only if that following span is
                                        // itself an unordered list in the set.
                                        NumberMarginSpan next = findListSpanAt(nextStart);
                                        String nextStyle;
                                        if (next == null || !(nextStyle = next.text).endsWith("unorderlist") || !set.contains(nextStyle)) {
                                            nextStyle = null;
                                        }
                                        StringBuilder tabs = new StringBuilder();
                                        for (int count = 0; count < level; count++) {
                                            tabs.append("\t");
                                        }
                                        // The inserted line is complete, newline included, and
                                        // goes before the first non-numbered span.
                                        tabs.append("- \n");
                                        this.isInternalEdit = true;
                                        replaceRange(nextStart, nextStart, tabs.toString(), true);
                                        this.isInternalEdit = false;
                                        // Puts the cursor just before the inserted newline. For
                                        // example, at level 1 "\t- \n" has length 4; with
                                        // nextStart 50 the cursor goes to 53, right after "- ".
                                        int cursorPos = tabs.length() + nextStart - 1;
                                        setSelectionSafe(cursorPos, cursorPos);
                                        if (nextStyle != null) {
                                            set.remove(nextStyle);
                                            NumberMarginSpan inserted = findListSpanAt(tabs.length() + nextStart);
                                            if (inserted != null) {
                                                set.add(inserted.text);
                                            }
                                        }
                                        refreshAfterEdit(line);
                                    }
                                } else if (!hasSelection()) {
                                    int cursor = get_selection_start();
                                    if (hasSelection()) {
                                        this.isInternalEdit = true;
                                        deleteRange(get_selection_start(), get_selection_end());
                                        this.isInternalEdit = false;
                                        line = getSelectionRange();
                                    }
                                    String before = this.content.subSequence(line.start, cursor).toString();
                                    String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                    StringBuilder builder = new StringBuilder(before);
                                    builder.append("\n");
                                    for (int count = 0; count < level; count++) {
                                        builder.append("\t");
                                    }
                                    StringBuilder replacement = builder.append("- ").append(after);
                                    this.isInternalEdit = true;
                                    replaceSpanText(line, replacement.toString());
                                    this.isInternalEdit = false;
                                    restyleVisibleText();
                                    int lineStart = line.start;
                                    // The span looked up here is the one for the newly split-off
                                    // line. Its style info decides whether the task toggle runs.
                                    NumberMarginSpan inserted = findListSpanAt(before.length() + lineStart + 2);
                                    if (inserted != null) {
                                        StyleInfo info = (StyleInfo) map.get(inserted.text);
                                        if (info != null && info.togglable && !info.active) {
                                            toggleTask(info);
                                        }
                                    }
                                    refreshAfterEdit(line);
                                    int newLineStart = line.start;
                                    int cursorPos = before.length() + newLineStart + 2;
                                    this.cursorMoved = true;
                                    setSelectionSafe(cursorPos, cursorPos);
                                }
                            } else if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                // Trims whitespace by code point from both ends, so surrogate
                                // pairs are stepped over whole. The result decides whether the
                                // line holds only a bullet marker.
                                int trimEnd = lineText.length();
                                int trimStart;
                                int codePoint;
                                for (trimStart = 0; trimStart < trimEnd; trimStart += Character.charCount(codePoint)) {
                                    codePoint = lineText.codePointAt(trimStart);
                                    if (!Character.isWhitespace(codePoint)) {
                                        break;
                                    }
                                }
                                int codePointBefore;
                                for (; trimEnd > trimStart; trimEnd -= Character.charCount(codePointBefore)) {
                                    codePointBefore = Character.codePointBefore(lineText, trimEnd);
                                    if (!Character.isWhitespace(codePointBefore)) {
                                        break;
                                    }
                                }
                                String pureContent = lineText.substring(trimStart, trimEnd);
                                if (!pureContent.equals("*") && !pureContent.equals("-") && !pureContent.equals("+") && !pureContent.equals("\u2022")) {
                                    // If the next line is a deeper unordered item, the new item
                                    // takes that deeper level instead of the current one.
                                    if (line.start + line.length < this.content.length()) {
                                        NumberMarginSpan next = findListSpanAt(line.start + line.length);
                                        if (next != null && next.text.endsWith("unorderlist")) {
                                            int nextLevel = next.level;
                                            if (nextLevel > level) {
                                                level = nextLevel;
                                            }
                                        }
                                    }
                                    StringBuilder builder = new StringBuilder(lineText);
                                    int added;
                                    if (!lineText.endsWith("\n")) {
                                        builder.append("\n");
                                        added = 1;
                                    } else {
                                        added = 0;
                                    }
                                    for (int count = 0; count < level; count++) {
                                        builder.append("\t");
                                    }
                                    // prefixLength counts the added newline, if any, plus one tab
                                    // per level. offset then adds the 2 characters of "- ".
                                    int prefixLength = added + level;
                                    StringBuilder replacement = builder.append("- ");
                                    int offset = prefixLength + 2;
                                    // When more text follows, the line's own trailing newline is
                                    // left out of the replaced range so it stays after the new
                                    // item, and offset grows by one to step over it. For example,
                                    // a line of "- a\n" at start 10 with level 0 gives a replaced
                                    // length of 3, an offset of 3 and a cursor at 16, right after
                                    // the new "- ".
                                    if (line.start + line.length < this.content.length()) {
                                        int lineLength = line.length;
                                        if (lineLength > 0) {
                                            line.length = lineLength - 1;
                                            offset = prefixLength + 3;
                                        }
                                    }
                                    this.isInternalEdit = true;
                                    replaceSpanText(line, replacement.toString());
                                    this.isInternalEdit = false;
                                    int cursorPos = line.start + line.length + offset;
                                    setSelectionSafe(cursorPos, cursorPos);
                                    refreshAfterEdit(line);
                                } else {
                                    // An empty bullet ends the list
                                    unindentLists(true);
                                }
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                // A trailing newline is kept out of the replaced range by
                                // shortening line.length by one. The same step appears in the
                                // other split branches.
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.c.e(1, 0, after);
                                    line.length--;
                                }
                                StringBuilder builder = new StringBuilder(before);
                                builder.append("\n");
                                for (int count = 0; count < level; count++) {
                                    builder.append("\t");
                                }
                                StringBuilder replacement = builder.append("- ").append(after);
                                this.isInternalEdit = true;
                                replaceSpanText(line, replacement.toString());
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                int lineStart = line.start;
                                // The cursor lands at the start of the new line, before its tabs
                                // and "- ".
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("orderedlist")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                int cursor = get_selection_start();
                                int lineStart = line.start;
                                // The empty-item check applies only when at least 3 characters lie
                                // between the line start and the cursor.
                                if (cursor - lineStart >= 3) {
                                    String prefix = this.content.subSequence(lineStart, get_selection_start()).toString();
                                    String digits = androidx.activity.result.c.e(2, 0, prefix);
                                    // An empty numbered item ends the list
                                    if (TextUtils.isDigitsOnly(digits) && digits.length() > 0 && prefix.endsWith(". ")) {
                                        int start = line.start;
                                        // Deletes the number prefix instead of adding a line.
                                        // breaking out of listDone still queues the EditorTask and
                                        // consumes Enter.
                                        deleteRange(start, prefix.length() + start);
                                        break listDone;
                                    }
                                }
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The new item is numbered one past this one. offset covers the
                                // digits, ". " and any added newline. For example, number 9 gives
                                // "10", so offset is 4 plus added.
                                number++;
                                String numberText = String.valueOf(number);
                                StringBuilder replacement = builder.append(numberText).append(". ");
                                int offset = numberText.length() + 2 + added;
                                // When more text follows, the line's own newline is excluded from
                                // the replacement and the cursor steps over it, the same as in the
                                // bullet case.
                                if (line.start + line.length < this.content.length()) {
                                    int lineLength = line.length;
                                    if (lineLength > 0) {
                                        lineLength--;
                                        line.length = lineLength;
                                        offset++;
                                    }
                                }
                                int cursorPos = line.start + line.length + offset;
                                this.isInternalEdit = true;
                                replaceSpanText(line, replacement.toString());
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                setSelectionSafe(cursorPos, cursorPos);
                            } else {
                                // Enter at the very start of a numbered line gets the default
                                // handling.
                                if (selStart == line.start) {
                                    break handled;
                                }
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.c.e(1, 0, after);
                                    line.length--;
                                }
                                String marker = "\n" + (number + 1) + ". ";
                                this.isInternalEdit = true;
                                replaceSpanText(line, before + marker + after);
                                this.isInternalEdit = false;
                                refreshAfterEdit(line);
                                int lineStart = line.start;
                                int markerStart = before.length() + lineStart;
                                // The cursor goes right after the new "\n<number>. " marker.
                                int cursorPos = marker.length() + markerStart;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("heading")) {
                            // A heading is handled only when nothing is selected and the cursor is
                            // exactly at the end of the heading range. Everything else gets the
                            // default Enter.
                            TextRange heading = getHeadingRange(line.start);
                            if (heading == null || hasSelection() || selStart != heading.start + heading.length) {
                                break handled;
                            }
                            this.batching = true;
                            getEditableText().insert(line.start, "\n");
                        } else if (style.endsWith("quote")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                StringBuilder replacement = builder.append("> ");
                                // Here offset covers "> " plus any added newline. As with lists,
                                // it grows by one when the line's newline is kept out of the
                                // range.
                                int offset = added + 2;
                                if (line.start + line.length < this.content.length()) {
                                    int lineLength = line.length;
                                    if (lineLength > 0) {
                                        lineLength--;
                                        line.length = lineLength;
                                        offset = added + 3;
                                    }
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                // In the quote, code and comment branches, the cursor is placed by
                                // a task run on "main" rather than set directly. The last argument
                                // differs per block kind.
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 2));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.c.e(1, 0, after);
                                    line.length--;
                                }
                                // The quote, code and comment splits place the cursor just after
                                // the inserted newline, before the marker.
                                replaceSpanText(line, before + "\n> " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else if (style.endsWith("codeblock")) {
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The code marker "`` " is 3 characters, so offset starts at added
                                // plus 3.
                                StringBuilder replacement = builder.append("`` ");
                                int offset = added + 3;
                                if (line.start + line.length < this.content.length()) {
                                    line.length--;
                                    offset = added + 4;
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 0));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.c.e(1, 0, after);
                                    line.length--;
                                }
                                replaceSpanText(line, before + "\n`` " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        } else {
                            // Any list-span style not matched above gets the default Enter.
                            if (!style.endsWith("commentblock")) {
                                break handled;
                            }
                            String lineText = getWordAt(line.start);
                            if (!hasSelection() && ((selStart == line.start + line.length - 1 && lineText.endsWith("\n"))
                                    || selStart == line.start + line.length)) {
                                StringBuilder builder = new StringBuilder(lineText);
                                int added;
                                if (!lineText.endsWith("\n")) {
                                    builder.append("\n");
                                    added = 1;
                                } else {
                                    added = 0;
                                }
                                // The comment marker "%% " is 3 characters, so offset starts at
                                // added plus 3.
                                StringBuilder replacement = builder.append("%% ");
                                int offset = added + 3;
                                if (line.start + line.length < this.content.length()) {
                                    line.length--;
                                    offset = added + 4;
                                }
                                int cursorPos = line.start + line.length + offset;
                                replaceSpanText(line, replacement.toString());
                                TaskRunner.execute("main", new EditorCursorTask(this, cursorPos, 1));
                            } else {
                                int cursor = get_selection_start();
                                if (hasSelection()) {
                                    this.isInternalEdit = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    this.isInternalEdit = false;
                                    line = getSelectionRange();
                                }
                                String before = this.content.subSequence(line.start, cursor).toString();
                                String after = this.content.subSequence(cursor, line.start + line.length).toString();
                                if (after.endsWith("\n")) {
                                    after = androidx.activity.result.c.e(1, 0, after);
                                    line.length--;
                                }
                                replaceSpanText(line, before + "\n%% " + after);
                                int lineStart = line.start;
                                int cursorPos = before.length() + lineStart + 1;
                                this.cursorMoved = true;
                                setSelectionSafe(cursorPos, cursorPos);
                            }
                        }
                    }
                    // Every list-style Enter that completes, including the chip skip and the
                    // empty-item deletes, queues this task and consumes the key.
                    TaskRunner.execute("main", new EditorTask(this, 1));
                    return true;
                }
            }
            // Runs before the default Enter for lines with no list handling. It sets batching,
            // refreshes styles and sets hasTouchDrag.
            this.batching = true;
            refreshStyles(false, false);
            this.hasTouchDrag = true;
        }
        // Keys not consumed above, and plain arrow moves, go to EditText's default handling.
        return super.onKeyDown(keyCode, event);
    }
}

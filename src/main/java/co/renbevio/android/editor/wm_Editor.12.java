package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import app.ai.AiChatManager;

import actions.ActionRunnable;

import app.editor.ui.AiMenuItem;
import ui.AnchorIcon;
import ui.BulletItem;
import ui.CheckboxRegion;
import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import app.editor.ui.LinkInfo;
import app.editor.ui.SuggestionTask;
import app.editor.ui.TextRange;
import app.editor.ui.UndoHistory;

import app.sheet.Sheet;

import app.span.AttachmentSpan;
import app.span.ChipSpan;
import app.span.ImageAttachmentSpan;
import app.span.NumberMarginSpan;
import app.span.PageSpan;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.MainHandler;
import app.sync.TaskRunner;

import markdown.AttributedString;
import markdown.MarkdownParser;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public boolean hasPendingLayout;
    public boolean hasPendingEdit;
    public boolean inLink;
    public boolean isBatchingEdits;
    /**
     * The listener is held weakly, so the editor never keeps it alive. Every use checks get() for
     * null.
     */
    public WeakReference listenerRef;
    public boolean allowEdits;
    public boolean allowSpanEdit;
    public int line;
    public int lastWidth;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final HashMap spanCache = new HashMap<>();
    public final ArrayList spanList = new ArrayList<>();
    public final HashMap spanMap = new HashMap<>();
    public final ArrayList bulletItems = new ArrayList<>();
    public final HashMap checkboxRegions = new HashMap<>();
    public final HashSet pendingSpans = new HashSet<>();
    public final HashMap anchorIcons = new HashMap<>();
    public TextPaint textPaint = null;
    public TextPaint quoteTextPaint = null;
    public TextPaint codePaint = null;
    public Bitmap boldIcon = null;
    public Bitmap bulletIcon = null;
    public Bitmap checkedBitmap = null;
    public Bitmap collapsedBitmap = null;
    public Bitmap expandedBitmap = null;
    public Paint cursorPaint = null;
    public TextPaint quotePaint = null;
    public Paint borderPaint = null;
    public boolean readOnly = false;
    public boolean settingText = false;
    public boolean isDirty = false;
    public boolean settingSelection = false;
    public boolean isSelectingAll = false;
    public boolean cursorMoved = false;
    public int fallbackSelectionStart = -1;
    public int fallbackLength = 0;
    public int pendingSelectionStart = -1;
    public int pendingSelectionEnd = -1;
    public boolean isInternalEdit = false;
    public int scrollOffset = 0;
    public boolean anchorAtStart = false;
    public EditableText content = null;
    public ShapeDrawable cursorDrawable = null;
    public ChipSpan activeSpan = null;
    public boolean inspecting = false;
    public boolean pendingRedraw = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public ActionMode actionMode = null;
    public final UndoHistory clipListener;
    public String lastSearchQuery;
    public boolean autoContinue;
    public boolean hasPendingFocus;
    public final ArrayList activeSpans;
    public final HashSet blockTypes;
    public final HashMap headingIndex;
    public Bitmap backgroundBitmap;
    public int cursorWidth;
    public final int highlightColor;

    @Override
    public final void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onSelectionChanged(final int start, final int end) {
        // Selection changes made by the editor itself, or arriving before a layout exists, are
        // ignored. This keeps setSelectionSafe and internal edits from feeding back into this
        // handler.
        if (settingSelection || isInternalEdit || getLayout() == null) {
            return;
        }
        // A negative start means no selection. The active chip is released, any action mode ends,
        // and the highlight color and visible styling are restored.
        if (start < 0) {
            if (listenerRef != null && listenerRef.get() != null) {
                ((EditorListener) listenerRef.get()).onRefreshSetup();
            }
            super.onSelectionChanged(start, end);
            if (activeSpan != null) {
                activeSpan.readOnly = false;
                (activeSpan).pinned = true;
                activeSpan = null;
            }
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            setHighlightColor(highlightColor);
            restyleVisibleText();
            return;
        }
        // The selection is carried as start plus length. For 5..8 that is a=5, b=3.
        // adjustSelection may rewrite both. When it does, the widget is told the adjusted range
        // and the follow-up is queued on "main".
        final IntHolder a = new IntHolder(start);
        final IntHolder b = new IntHolder(end - start);
        final boolean adjustSelection = adjustSelection(fallbackSelectionStart, fallbackLength, a, b, false);
        if (adjustSelection) {
            super.onSelectionChanged(a.value, a.value + b.value);
            TaskRunner.execute("main", new ActionRunnable(this, a, b, 11));
        } else {
            super.onSelectionChanged(start, end);
            updateSelectionState(start, end - start);
        }
    }

    @Override
    public final boolean onTextContextMenuItem(final int n) {
        if (n == android.R.id.undo) {
            undoLastEdit();
            return true;
        }
        if (n == android.R.id.redo) {
            redoLastEdit();
            return true;
        }
        if (n == android.R.id.paste) {
            pasteFromClipboard(false);
            return true;
        }
        if (n == android.R.id.pasteAsPlainText) {
            pasteFromClipboard(true);
            return true;
        }
        if (n == android.R.id.cut) {
            if (!this.hasSelection()) {
                return true;
            }
            final int get_selection_start = get_selection_start();
            final int get_selection_end = get_selection_end();
            copySelection();
            // The copied range is reselected before handleDelete, so the delete removes exactly
            // what was copied. Cut with no selection is consumed and does nothing.
            setSelectionSafe(get_selection_start, get_selection_end);
            handleDelete();
            return true;
        }
        if (n == android.R.id.copy) {
            copySelection();
            return true;
        }
        if (n == android.R.id.selectAll) {
            // The flag is raised only for the duration of selectAll, so code reached from it can
            // tell a menu request apart.
            isSelectingAll = true;
            this.selectAll();
            isSelectingAll = false;
            return true;
        }
        return super.onTextContextMenuItem(n);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        // Move events are neither handled here nor passed to super.
        if (MotionEvent.ACTION_MOVE == motionEvent.getAction()) {
            return false;
        }
        cursorMoved = true;
        // Icon hit tests apply only when editable, and only to DOWN and UP.
        if (!readOnly && (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            // Touch slop is 0.8 of the base font size, rounded. A base size of 20 gives 16 px of
            // extra hit area above and below each icon, and on the left of bullets. Checkboxes and
            // anchors get twice that (32 px) on the left. On the right every box reaches only 2 px
            // past the bitmap.
            final int round = (int) Math.round(MarkdownParser.getInstance().baseFontSize * 0.8);
            for (BulletItem item : (ArrayList<BulletItem>) bulletItems) {
                if (motionEvent.getX() >= item.x + this.getPaddingLeft() - round && motionEvent.getX() <= item.x + this.getPaddingLeft() + bulletIcon.getWidth() + 2 && motionEvent.getY() >= item.y - round && motionEvent.getY() <= item.y + bulletIcon.getHeight() + round) {
                    // The DOWN is consumed so that the matching UP comes back to this view. The
                    // action itself runs only on UP.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new androidx.browser.trusted.c(19, this, item));
                    return true;
                }
            }
            for (CheckboxRegion key : (Collection<CheckboxRegion>) checkboxRegions.values()) {
                if (motionEvent.getX() >= key.x + this.getPaddingLeft() - round * 2 && motionEvent.getX() <= key.x + this.getPaddingLeft() + collapsedBitmap.getWidth() + 2 && motionEvent.getY() >= key.y - round && motionEvent.getY() <= key.y + collapsedBitmap.getHeight() + round) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new SuggestionTask(this, key, 1));
                    return true;
                }
            }
            for (AnchorIcon key2 : (Collection<AnchorIcon>) anchorIcons.values()) {
                if (motionEvent.getX() >= key2.x + this.getPaddingLeft() - round * 2 && motionEvent.getX() <= key2.x + this.getPaddingLeft() + expandedBitmap.getWidth() + 2 && motionEvent.getY() >= key2.y - round && motionEvent.getY() <= key2.y + expandedBitmap.getHeight() + round) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        return true;
                    }
                    TaskRunner.execute("main", new androidx.browser.trusted.c(20, this, key2));
                    return true;
                }
            }
        }
        ArrayList<ChipSpan> list = null;
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int offsetForPosition = getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
            final IntHolder a = new IntHolder();
            final IntHolder b = new IntHolder();
            int value = offsetForPosition;
            // Inside a span's bounds the probe offset moves to the bounds' end (a + b). A touch
            // right of that offset's x looks at the char after it; otherwise it looks at the char
            // before.
            if (this.findSpanBounds(offsetForPosition, a, b)) {
                value = a.value + b.value;
            }
            if (motionEvent.getX() >= this.getLayout().getPrimaryHorizontal(value) + this.getPaddingLeft()) {
                if (value < content.length()) {
                    list = DisplayUtils.getSpans(content, value, value + 1, ChipSpan.class);
                }
            } else if (value > 0) {
                list = DisplayUtils.getSpans(content, value - 1, value, ChipSpan.class);
            }
            // Only a single chip span at the probe counts. With zero or several, the cursor is
            // shown again after super handles the event.
            if (list != null && list.size() == 1) {
                if (!(list.get(0) instanceof AttachmentSpan) && !(list.get(0) instanceof PageSpan)) {
                    this.setCursorVisible(false);
                } else {
                    // Attachment and page spans never reach super. DOWN is consumed, and UP first
                    // tests the spanList hit boxes. There offset..totalWidth bounds x and
                    // minWidth..maxWidth bounds y.
                    if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    for (AiMenuItem item2 : (ArrayList<AiMenuItem>) spanList) {
                        if (motionEvent.getX() >= item2.offset && motionEvent.getX() <= item2.totalWidth && motionEvent.getY() >= item2.minWidth && motionEvent.getY() <= item2.maxWidth) {
                            TaskRunner.execute("main", new androidx.browser.trusted.c(21, this, item2));
                            return true;
                        }
                    }
                    if (list.get(0) instanceof AttachmentSpan) {
                        final AttachmentSpan attachmentSpan = (AttachmentSpan) list.get(0);
                        if (attachmentSpan.hasLabel()) {
                            TaskRunner.execute("main", new androidx.browser.trusted.c(22, this, attachmentSpan));
                        }
                        return true;
                    }
                    return true;
                }
            }
        }
        final boolean onTouchEvent = super.onTouchEvent(motionEvent);
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            inspecting = false;
            if (list != null && list.size() == 1) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    final ChipSpan chipSpan = list.get(0);
                    TaskRunner.execute("main", new androidx.browser.trusted.c(23, this, chipSpan));
                    return true;
                }
                // For other chip spans super still sees the event. UP queues the span task, and
                // DOWN only sets inspecting.
                inspecting = true;
                return onTouchEvent;
            } else {
                this.setCursorVisible(true);
            }
        }
        return onTouchEvent;
    }

    public final boolean isSelectionBlank() {
        final int get_selection_start = get_selection_start();
        final int get_selection_end = get_selection_end();
        String substring;
        // Selections longer than one char test their own markdown. A caret or a one-char selection
        // tests the whole document.
        if (get_selection_end - get_selection_start > 1) {
            substring = this.getMarkdownRange(get_selection_start, get_selection_end);
        } else {
            substring = this.getMarkdownText(true);
        }
        final int length = substring.length();
        int i = 0;
        // Whitespace is trimmed by code point from both ends, so surrogate pairs are stepped over
        // whole. An empty string counts as blank.
        while (i < length) {
            final int codePoint = substring.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        int j = length;
        while (j > i) {
            final int codePointBefore = Character.codePointBefore(substring, j);
            if (!Character.isWhitespace(codePointBefore)) {
                break;
            }
            j -= Character.charCount(codePointBefore);
        }
        return TextUtils.isEmpty(substring.substring(i, j));
    }

    public final void moveSelectionLeft() {
        if (canMoveLeft()) {
            anchorAtStart = true;
            if (hasSelection()) {
                final int get_selection_start = get_selection_start();
                setSelectionSafe(get_selection_start, get_selection_start);
            } else {
                final int get_selection_start2 = get_selection_start();
                // With no reported selection the fallback start is used. The caret steps one char
                // left; an existing selection collapses to its start instead.
                int n = ((get_selection_start2 < 0) ? fallbackSelectionStart : get_selection_start2) - 1;
                setSelectionSafe(n, n);
            }
        }
        canMoveLeft();
    }

    public final ArrayList getMarkerIds() {
        final ArrayList ids = new ArrayList<>();
        final EditableText content = this.content;
        // The end is at least 1, so an empty document still queries a nonzero range.
        final ArrayList spans = DisplayUtils.getSpans(content, 0, Math.max(1, content.length()), ImageAttachmentSpan.class);
        if (!spans.isEmpty()) {
            for (Object span : spans) {
                ids.add(((ImageAttachmentSpan) span).model.id);
            }
        }
        return ids;
    }

    public final void moveSelectionRight() {
        if (canMoveRight()) {
            cursorMoved = true;
            anchorAtStart = false;
            if (hasSelection()) {
                final int get_selection_end = get_selection_end();
                setSelectionSafe(get_selection_end, get_selection_end);
            } else {
                final int get_selection_start = get_selection_start();
                int n = ((get_selection_start < 0) ? fallbackSelectionStart : get_selection_start) + 1;
                setSelectionSafe(n, n);
            }
        }
        canMoveRight();
    }

    /**
     * The change applies only when the list span's text equals anObject. It replaces from the
     * marker's end to the span end, minus a trailing newline. With span 10..25 ending in "\n" and
     * marker bounds a=10, b=3, that replaces 13..24.
     */
    public final void updateSpanValue(final int n, final String str, final String anObject) {
        final NumberMarginSpan listSpanAt = this.findListSpanAt(n);
        if (listSpanAt != null) {
            if (!listSpanAt.text.equals(anObject)) {
                return;
            }
            int n2 = content.getSpanStart(listSpanAt);
            final int spanEnd = content.getSpanEnd(listSpanAt);
            final IntHolder a = new IntHolder();
            final IntHolder b = new IntHolder();
            if (this.findSpanBounds(n, a, b)) {
                n2 = a.value + b.value;
            }
            final String string = content.subSequence(n2, spanEnd).toString();
            int n3 = spanEnd;
            if (string.endsWith("\n")) {
                n3 = spanEnd - 1;
            }
            this.replaceRange(n2, n3, str, true);
        }
    }

    public final boolean isOffsetVisible(final int n) {
        final int n2 = getLayout().getLineTop(getLayout().getLineForOffset(n)) + getPaddingTop();
        final int n3 = getLayout().getLineBottom(getLayout().getLineForOffset(n)) + getPaddingTop();
        final Rect rect = new Rect();
        getLocalVisibleRect(rect);
        final Rect rect2 = rect;
        final Rect rect3 = rect;
        // The visible rect is widened upward by the top padding. Its bottom is capped at the
        // listener's level when one is present, and then its top is pushed down by one scaled base
        // line height. Overlap is inclusive at both edges.
        rect2.top -= getPaddingTop();
        if (listenerRef != null && listenerRef.get() != null) {
            rect3.bottom = rect3.top + ((EditorListener) listenerRef.get()).getLevel();
        }
        final Rect rect4 = rect;
        rect4.top += MarkdownParser.getInstance().scaledBaseHeight;
        return n2 <= rect.bottom && n3 >= rect.top;
    }

    public final ChipSpan getSpanAt(final int n) {
        final EditableText content = this.content;
        // This probes one char at n. At the end of the text the range is empty.
        final ArrayList spans = DisplayUtils.getSpans(content, n, Math.min(n + 1, content.length()), ChipSpan.class);
        if (!spans.isEmpty()) {
            return (ChipSpan) spans.get(0);
        }
        return null;
    }

    @Override
    public final void selectAll() {
        final int get_selection_start = get_selection_start();
        final int get_selection_end = get_selection_end();
        TextRange value = null;
        final HashMap spanCache = this.spanCache;
        Label_0072: {
            // A selection lying inside a cached link range selects just that range. Ranges are
            // checked in HashMap order, so with overlaps the first match is unspecified. Otherwise
            // the whole text is selected.
            if (!spanCache.isEmpty()) {
                for (final LinkInfo linkInfo : (Collection<LinkInfo>) spanCache.values()) {
                    if (get_selection_start >= linkInfo.start && get_selection_end <= linkInfo.end) {
                        value = new TextRange(linkInfo.start, linkInfo.end - linkInfo.start);
                        break Label_0072;
                    }
                }
            }
            value = null;
        }
        if (value != null) {
            final int start = value.start;
            this.setSelectionSafe(start, value.length + start);
            return;
        }
        super.selectAll();
    }

    @Override
    public void setSelection(final int cursorPosition) {
        this.setSelection(cursorPosition, cursorPosition);
    }

    public void set_delegate(final EditorListener editorListener) {
        // Each call replaces the previous listener reference.
        this.listenerRef = new WeakReference<>(editorListener);
    }

    public void set_sheet(final Sheet sheet) {
        final Sheet sheet2 = this.sheet;
        // needsReload: the text has to be parsed again; isOtherSheet: another sheet replaces the current one
        boolean needsReload;
        boolean isOtherSheet;
        // The same guid with both sheets loaded and identical text needs no reload. A different
        // guid, or a null on either side, counts as another sheet.
        if (sheet2 != null && sheet != null && sheet2.guid.equals(sheet.guid)) {
            if (!this.sheet.loaded || !sheet.loaded || !this.sheet.text.equals(sheet.text)) {
                isOtherSheet = false;
                needsReload = true;
            } else {
                needsReload = false;
                isOtherSheet = false;
            }
        } else {
            needsReload = true;
            isOtherSheet = true;
        }
        // While a text set is still in progress, the change is marked dirty and the whole call is
        // retried 100 ms later, instead of replacing content mid-set. A sheet that needs neither a
        // reload nor a swap is dropped.
        if (settingText) {
            if (!isOtherSheet && !needsReload) {
                return;
            }
            isDirty = true;
            MainHandler.postDelayed(new androidx.browser.trusted.c(16, this, sheet), 100L);
            return;
        } else {
            // The attachment and AI chat caches are cleared only on a reload of an editable
            // editor.
            if (needsReload && !readOnly) {
                AttachmentCache.getInstance().entries.clear();
                final AiChatManager chatManager = AiChatManager.getInstance();
                ((HashMap) chatManager.chatCache).clear();
                ((HashMap) chatManager.replyCache).clear();
            }
            // Passing the current instance again does nothing beyond the cache clear above.
            if (this.sheet != sheet) {
                if (this.sheet != null) {
                    // The outgoing sheet's state is saved before this.sheet is replaced.
                    this.saveSheetState();
                }
                // The selection is kept for restoring only when the same sheet is reloaded. A
                // different sheet starts without it.
                if (!isOtherSheet) {
                    this.pendingSelectionStart = this.get_selection_start();
                    this.pendingSelectionEnd = this.get_selection_end();
                }
                if (needsReload) {
                    this.initResources();
                }
                this.sheet = sheet;
                // A loaded sheet, or a reload of the same sheet, is parsed. A null or unloaded new
                // sheet leaves an empty editor.
                if (sheet != null && sheet.loaded || !isOtherSheet) {
                    if (needsReload) {
                        final MarkdownParser instance = MarkdownParser.getInstance();
                        final AttributedString block = instance.parseBlock(-1, this.sheet.text, null, 0);
                        final StringBuilder text = block.text;
                        settingText = true;
                        this.content = block.getSpannable(false);
                        // Read-only sets the styled spannable directly and disables the view.
                        // Editable mode sets the plain string.
                        if (this.readOnly) {
                            if (DisplayUtils.isTabletLayout()) {
                                TaskRunner.execute("main", new EditorTask(this, 6));
                            }
                            this.setText(this.content);
                            this.setEnabled(false);
                            clipListener.clear();
                            settingText = false;
                        } else if (text.toString().length() >= 100000) {
                            this.setTextAsync(text.toString());
                        } else {
                            this.setText(text.toString());
                            clipListener.clear();
                            settingText = false;
                        }
                        if (text.length() == 0 && !DisplayUtils.isTabletLayout()) {
                            TaskRunner.execute("main", new EditorTask(this, 7));
                        }
                    }
                } else {
                    if (this.getEditableText() != null) {
                        this.getEditableText().clear();
                    }
                    this.content = new EditableText();
                }
            }
            return;
        }
    }

    public void set_sheet_with_content_updated(final Sheet sheet) {
        // This reloads in place, keeping the selection, when the same instance's text no longer
        // matches the content. It does not save sheet state. Every other case goes through
        // set_sheet.
        if (sheet == this.sheet && sheet.loaded && !sheet.text.equals(content.toString())) {
            AttachmentCache.getInstance().entries.clear();
            final AiChatManager chatManager = AiChatManager.getInstance();
            ((HashMap) chatManager.chatCache).clear();
            ((HashMap) chatManager.replyCache).clear();
            this.pendingSelectionStart = this.get_selection_start();
            this.pendingSelectionEnd = this.get_selection_end();
            this.initResources();
            final MarkdownParser instance = MarkdownParser.getInstance();
            final AttributedString block = instance.parseBlock(-1, this.sheet.text, null, 0);
            final StringBuilder text = block.text;
            settingText = true;
            this.content = block.getSpannable(false);
            if (this.readOnly) {
                this.setText(this.content);
                this.setEnabled(false);
                clipListener.clear();
                settingText = false;
            } else if (text.toString().length() >= 100000) {
                this.setTextAsync(text.toString());
            } else {
                this.setText(text.toString());
                clipListener.clear();
                settingText = false;
            }
            return;
        }
        this.set_sheet(sheet);
    }

    public final boolean canOutdentListItem() {
        if (content.length() <= 0 || !this.isInUnorderedList()) {
            return false;
        }
        final NumberMarginSpan listSpanAt = this.findListSpanAt(this.get_selection_start());
        if (listSpanAt != null) {
            final String text = listSpanAt.text;
            // Outdent needs an unordered list span whose text is not in spanMap and whose level is
            // above 0.
            if (text.endsWith("unorderlist") && !spanMap.containsKey(text)) {
                return listSpanAt.level > 0;
            }
        }
        return false;
    }

    public final TextRange getSelectionRange() {
        return this.getRangeAt(this.get_selection_start());
    }

    public final boolean isContinuingUnorderedList() {
        if (!this.isInUnorderedList()) {
            return false;
        }
        final NumberMarginSpan listSpanAt = this.findListSpanAt(this.get_selection_start());
        if (listSpanAt != null) {
            final String text = listSpanAt.text;
            if (text.endsWith("unorderlist") && !spanMap.containsKey(text)) {
                final int level = listSpanAt.level;
                final int spanStart = content.getSpanStart(listSpanAt);
                if (spanStart > 0) {
                    final NumberMarginSpan listSpanAt2 = this.findListSpanAt(spanStart - 1);
                    // The previous paragraph must also be an unordered list, at the same or a
                    // deeper level.
                    return listSpanAt2 != null && listSpanAt2.text.endsWith("unorderlist") && level <= listSpanAt2.level;
                }
            }
        }
        return false;
    }

    public final TextRange getRangeAt(final int n) {
        final int start = paragraphStart(n, content);
        final int end = paragraphEnd(n, content);
        // Returns null when either paragraph bound is negative. Otherwise the range is start plus
        // length.
        if (start >= 0 && end >= 0) {
            return new TextRange(start, end - start);
        }
        return null;
    }

    public final boolean canMoveLeft() {
        int get_selection_start = get_selection_start();
        if (get_selection_start < 0) {
            get_selection_start = fallbackSelectionStart;
        }
        if (get_selection_start <= 0) {
            return false;
        }
        int n;
        if ((n = get_selection_end()) < 0) {
            n = fallbackLength + get_selection_start;
        }
        final IntHolder a = new IntHolder();
        final IntHolder b = new IntHolder();
        int value;
        // The candidate is the current start when there is a selection, or one char left of it
        // otherwise. Movement is possible when adjustSelection, in clamp mode, leaves the
        // candidate different from the current start and length.
        if (this.hasSelection()) {
            value = get_selection_start;
        } else {
            value = get_selection_start - 1;
        }
        a.value = value;
        final int n2 = n - get_selection_start;
        this.adjustSelection(get_selection_start, n2, a, b, true);
        return a.value != get_selection_start || b.value != n2;
    }

    public final NumberMarginSpan findListSpanAt(final int n) {
        final int start = paragraphStart(n, this.content);
        if (start < 0) {
            return null;
        }
        final EditableText content = this.content;
        // Only the paragraph's first char is checked, so a list span must cover the paragraph
        // start to be found.
        final ArrayList spans = DisplayUtils.getSpans(content, start, Math.min(start + 1, content.length()), NumberMarginSpan.class);
        if (!spans.isEmpty()) {
            return (NumberMarginSpan) spans.get(0);
        }
        return null;
    }

    public final boolean canMoveRight() {
        // False when there is no content yet.
        return content != null && this.get_selection_end() < content.length();
    }
}

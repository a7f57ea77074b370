package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.EditText;

import com.google.common.util.concurrent.Monitor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.ai.AiChatManager;
import app.ai.ChatMessage;
import markdown.AiChatBlock;
import markdown.AiThinkingBlock;
import app.sheet.Sheet;
import app.span.AttachmentSpan;
import app.span.ChipSpan;
import app.span.EmptyReplacementSpan;
import app.span.LineHeightAdjustSpan;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.SheetDatabase;
import app.sync.TaskRunner;
import app.theme.ThemeManager;
import app.editor.ui.EditableText;
import app.editor.ui.EditorActionCallback;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import app.editor.ui.HighlightTask;
import app.editor.ui.LinkInfo;
import app.editor.ui.SpanReapplyTask;
import app.editor.ui.TextRange;
import org.greenrobot.eventbus.EventBus;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public boolean allowEdits;
    public boolean isLoading;
    public boolean isRestoring;
    public boolean isAttached;
    public WeakReference listenerRef;
    public boolean isTyping;
    public int lastWidth;
    public Sheet sheet = null;
    public final HashMap aiBubbles = new HashMap<>();
    public final HashMap spanCache = new HashMap<>();
    public final ArrayList spanList = new ArrayList<>();
    public final HashMap spanMap = new HashMap<>();
    public final ArrayList blockList = new ArrayList<>();
    public final HashSet pendingSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public TextPaint codePaint = null;
    public Bitmap checkedBitmap = null;
    public Paint fillPaint = null;
    public Paint cursorPaint = null;
    public int lastSelectionStart = 0;
    public int lastSelectionEnd = 0;
    public boolean isDirty = false;
    public boolean isSelectingAll = false;
    public boolean forceRefresh = false;
    public int fallbackSelectionStart = -1;
    public int fallbackLength = 0;
    public int pendingIndex = -1;
    public int lastIndex = -1;
    public String pendingText = null;
    public boolean isInternalEdit = false;
    public int scrollOffset = 0;
    public boolean anchorAtStart = false;
    public EditableText content = null;
    public ShapeDrawable cursorDrawable = null;
    public ChipSpan activeSpan = null;
    public boolean inspecting = false;
    public boolean layoutDirty = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorTask clearTask = new EditorTask(this, 3);
    public ActionMode actionMode = null;
    public final EditorActionCallback actionCallback;
    public boolean allowSpanEdit;
    public boolean allowEdit;
    public final HashSet blockTypes;
    public TextPaint hintPaint;
    public boolean applyingRewrite;

    @Override
    public final boolean applyTextChange(int beginAnchor, int endAnchor, String markdownText) {
        boolean applied = replaceText(beginAnchor, endAnchor, markdownText);
        if (applied) {
            // The cleanup range is widened to whole lines, from the start of beginAnchor's line to
            // the end of endAnchor's line.
            int scanStart = findLineStart(beginAnchor, content);
            int scanEnd = findLineEnd(endAnchor, content);
            // Widen the scanned range over the image spans that reach into the block start
            if (isBlockStartAt(scanStart)) {
                // Each pass looks again at the new scanStart, moving to the line before each image
                // span's start, so stacked spans are walked backward until none is left at
                // scanStart.
                for (LineHeightAdjustSpan imageSpan = getImageSpanAt(scanStart); imageSpan != null; imageSpan = getImageSpanAt(scanStart)) {
                    int spanAnchor = findLineStart(Math.min(scanStart, content.getSpanStart(imageSpan) - 1), content);
                    scanStart = Math.max(0, spanAnchor);
                    scanEnd = Math.max(scanEnd, content.getSpanEnd(imageSpan));
                }
            }

            // Number margin spans in the widened range are removed before the text is replaced, so
            // none from the old lines remain over the new text.
            ArrayList numberMarginSpans = DisplayUtils.collectSpans(content, scanStart, scanEnd, NumberMarginSpan.class);
            if (!numberMarginSpans.isEmpty()) {
                Iterator iterator = numberMarginSpans.iterator();

                while(iterator.hasNext()) {
                    NumberMarginSpan span = (NumberMarginSpan)iterator.next();
                    removeBlockSpan(span);
                }
            }

            // isInternalEdit is true only for the duration of this replaceRange call.
            isInternalEdit = true;
            replaceRange(beginAnchor, endAnchor, markdownText, true);
            isInternalEdit = false;
            // The "![aic:" marker triggers a span reapply from beginAnchor. It is posted to the
            // main runner, so it runs after this method returns and sees the replaced text.
            if (markdownText.contains("![aic:")) {
                Editable editableText = this.getEditableText();
                if (editableText != null) {
                    TaskRunner.execute("main", new SpanReapplyTask(editableText, beginAnchor, markdownText, 1));
                }
            }
        }

        return applied;
    }

    /**
     * False when no list span is found at the offset.
     */
    public final boolean isBlockStartAt(int offset) {
        NumberMarginSpan blockSpan = findListSpanAt(offset);
        return blockSpan != null && blockSpan.blockStart;
    }

    @Override
    public final void refreshListener() {
        // The listener is held weakly, so a collected listener is skipped.
        if (listenerRef != null && listenerRef.get() != null) {
            ((EditorListener)listenerRef.get()).refresh();
        }

    }

    /**
     * Both selection ends must fall inside one cached link, with inclusive bounds. Returns false
     * when the cache is empty.
     */
    public final boolean isSelectionInsideSpan() {
        int selectionStart = get_selection_start();
        int selectionEnd = get_selection_end();
        if (!spanCache.isEmpty()) {
            Iterator iterator = spanCache.values().iterator();

            while(iterator.hasNext()) {
                LinkInfo link = (LinkInfo)iterator.next();
                if (selectionStart >= link.start && selectionEnd <= link.end) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * There are three tests: the range runs onto the link's start, the range starts inside and
     * runs past the end, or the range is fully inside. An empty range (start == end) matches
     * anywhere from linkStart to linkEnd inclusive. A range starting before a link and ending
     * after it matches none of the three tests.
     */
    public final boolean overlapsSpan(int start, int end) {
        if (!spanCache.isEmpty()) {
            Iterator iterator = spanCache.values().iterator();

            while(iterator.hasNext()) {
                LinkInfo link = (LinkInfo)iterator.next();
                int linkStart = link.start;
                int linkEnd = link.end;
                if (start <= linkStart && end >= linkStart && end <= linkEnd) {
                    return true;
                }

                if (start >= linkStart && start <= linkEnd && end > linkEnd) {
                    return true;
                }

                if (start >= linkStart && end <= linkEnd) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final void finalize() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    /**
     * Stores the incoming values as the fallback selection before anything else, even when no chip
     * is involved.
     */
    public final void updateSelectionState(int selectionStart, int selectionLength) {
        fallbackSelectionStart = selectionStart;
        fallbackLength = selectionLength;
        if (scrollOffset != 0) {
            scrollOffset = 0;
        }

        // On API 29 and later, a collapsed selection with a custom cursor drawable forces a
        // redraw.
        if (Build.VERSION.SDK_INT >= 29 && cursorDrawable != null && !hasSelection()) {
            invalidate();
        }

        boolean isChipSelected = false;
        // Starts from the theme's selection color. It is replaced only when an exactly selected
        // chip lies in a block whose style ends with quote, codeblock or commentblock.
        int highlightColor = ThemeManager.getInstance().defaultTheme.selectionColor();
        if (selectionLength > 0) {
            ChipSpan chipSpanAt = getSpanAt(selectionStart);
            if (chipSpanAt != null) {
                int start = content.getSpanStart(chipSpanAt);
                int end = content.getSpanEnd(chipSpanAt);
                // A chip counts as selected only when the selection covers it exactly
                if (start == selectionStart && end == selectionStart + selectionLength) {
                    chipSpanAt.readOnly = true;
                    // Only one chip is active at a time. The previous one loses readOnly but keeps
                    // pinned set.
                    if (activeSpan != chipSpanAt) {
                        if (activeSpan != null) {
                            activeSpan.readOnly = false;
                            activeSpan.pinned = true;
                        }

                        activeSpan = chipSpanAt;
                        chipSpanAt.pinned = true;
                    }

                    isChipSelected = true;
                    NumberMarginSpan listSpanAt = findListSpanAt(selectionStart);
                    if (listSpanAt != null) {
                        String style = listSpanAt.style;
                        if (style.endsWith("quote")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.quoteSelectionColor();
                        } else if (style.endsWith("codeblock")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.codeBlockSelectionColor();
                        } else if (style.endsWith("commentblock")) {
                            highlightColor = ThemeManager.getInstance().defaultTheme.commentBlockSelectionColor();
                        }
                    }
                }
            }
        }

        if (isChipSelected) {
            setHighlightColor(highlightColor);
            // The open action mode is finished before a new floating one is started, so at most
            // one stays open.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            if (isChipEditableAt(get_selection_start()) && this.isEnabled()) {
                // The selection read before starting the action mode is reapplied through
                // super.setSelection afterwards.
                int realStart = get_selection_start();
                int realEnd = get_selection_end();
                actionMode = startActionMode(actionCallback, ActionMode.TYPE_FLOATING);
                super.setSelection(realStart, realEnd);
            }
        } else {
            if (activeSpan != null) {
                activeSpan.readOnly = false;
                activeSpan.pinned = true;
                activeSpan = null;
            }

            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            TaskRunner.execute("main", new EditorTask(this, 4));
        }

        // anchorAtStart is cleared once the selection is collapsed.
        if (anchorAtStart && selectionLength == 0) {
            anchorAtStart = false;
        }

        // Posted on every call, with or without a chip, carrying the chip state and the chosen
        // color.
        TaskRunner.execute("main", new HighlightTask(this, isChipSelected, highlightColor, 0));
    }

    /**
     * Empty-replacement spans are searched first in [0, offset + 1), and chip spans only when none
     * matched, in [0, offset). For example, offset 5 gives windows [0, 6) and [0, 5). The first
     * span ending past offset fills the holders with its start and length (end − start). Null
     * holders are skipped. Returns false, leaving the holders untouched, when content is null or
     * nothing matches.
     */
    public final boolean findSpanBounds(int offset, IntHolder outStart, IntHolder outLength) {
        if (content == null) {
            return false;
        } else {
            ArrayList spans = DisplayUtils.collectSpans(content, 0, Math.min(offset + 1, content.length()), EmptyReplacementSpan.class);
            boolean found = false;
            if (!spans.isEmpty()) {
                Iterator iterator = spans.iterator();

                while(iterator.hasNext()) {
                    EmptyReplacementSpan span = (EmptyReplacementSpan)iterator.next();
                    int start = content.getSpanStart(span);
                    int end = content.getSpanEnd(span);
                    if (end > offset) {
                        if (outStart != null) {
                            outStart.value = start;
                        }

                        if (outLength != null) {
                            outLength.value = end - start;
                        }

                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                ArrayList chipSpans = DisplayUtils.collectSpans(content, 0, Math.min(offset, content.length()), ChipSpan.class);
                if (!chipSpans.isEmpty()) {
                    Iterator iterator = chipSpans.iterator();

                    while(iterator.hasNext()) {
                        ChipSpan span = (ChipSpan)iterator.next();
                        int start = content.getSpanStart(span);
                        int end = content.getSpanEnd(span);
                        if (end > offset) {
                            if (outStart != null) {
                                outStart.value = start;
                            }

                            if (outLength != null) {
                                outLength.value = end - start;
                            }

                            found = true;
                            break;
                        }
                    }
                }
            }

            return found;
        }
    }

    /**
     * This is the larger end, so a backward selection (start 8, end 3) still yields 8.
     */
    public int get_selection_end() {
        int selectionEnd = getSelectionEnd();
        int selectionStart = getSelectionStart();
        return Math.max(selectionStart, selectionEnd);
    }

    /**
     * This is the smaller end, so a backward selection (start 8, end 3) yields 3.
     */
    public int get_selection_start() {
        int selectionEnd = getSelectionEnd();
        int selectionStart = getSelectionStart();
        return Math.min(selectionStart, selectionEnd);
    }

    /**
     * Quoting applies only to the "chat" ext with no guid. If the quoted text is empty, data is
     * inserted unchanged.
     */
    public final void insertWithQuote(String data, String ext, String guid) {
        if ("chat".equals(ext) && TextUtils.isEmpty(guid)) {
            int start = get_selection_start();
            int end = get_selection_end();
            // Quote the selection, or the whole note when nothing is selected
            String quoted;
            if (end > start) {
                quoted = getTextRange(start, end);
            } else {
                quoted = getMarkdownText(false);
            }

            if (!TextUtils.isEmpty(quoted)) {
                insertAiResponse(androidx.activity.result.c.D(data, "\n>>>>\n", quoted), ext, guid, "");
                return;
            }
        }

        insertAiResponse(data, ext, guid, "");
    }

    /**
     * Looks for spans within one character on either side. An offset outside [0, length),
     * including offset == length, gives false. A nearby attachment gives true. An expanded page
     * span gives true only at or after its end, and a collapsed one always gives true.
     */
    public final boolean isCursorEditable(int offset) {
        if (content != null && offset >= 0 && offset < content.length()) {
            EditableText editableText = content;
            int startRange = Math.max(0, offset - 1);
            int endRange = Math.min(offset + 1, content.length());
            boolean noAttachment = DisplayUtils.collectSpans(editableText, startRange, endRange, AttachmentSpan.class).isEmpty();
            if (!noAttachment) {
                return true;
            } else {
                ArrayList pageSpans = DisplayUtils.collectSpans(content, Math.max(0, offset - 1), Math.min(offset + 1, content.length()), PageSpan.class);
                if (!pageSpans.isEmpty()) {
                    PageSpan pageSpan = (PageSpan)pageSpans.get(0);
                    if (pageSpan.source.expanded) {
                        int spanEnd = content.getSpanEnd(pageSpan);
                        return spanEnd <= offset;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Nothing happens when validateAiText rejects the text. Earlier history is looked up only when
     * a guid is given, first in the chat cache and then in callbackRef. A found block with a null
     * query counts as "", so it loads no history.
     */
    public final void insertAiResponse(String responseText, String ext, String guid, String question) {
        if (validateAiText(responseText, ext, false)) {
            boolean hasGuid = !TextUtils.isEmpty(guid);
            ArrayList previousMessages = null;
            String emptySuffix = "";
            if (hasGuid) {
                AiChatManager mgr = AiChatManager.getInstance();
                String prevQuery;
                AiChatBlock cachedChat = (AiChatBlock)((HashMap)mgr.cache).get(guid);
                if (cachedChat != null) {
                    prevQuery = cachedChat.query;
                    if (prevQuery == null) {
                        prevQuery = "";
                    }
                } else {
                    AiThinkingBlock thinkingBlock = (AiThinkingBlock)((HashMap)mgr.callbackRef).get(guid);
                    if (thinkingBlock == null) {
                        prevQuery = null;
                    } else {
                        prevQuery = thinkingBlock.query;
                        if (prevQuery == null) {
                            prevQuery = "";
                        }
                    }
                }

                // Keep only the last four messages of the earlier conversation
                if (!TextUtils.isEmpty(prevQuery)) {
                    previousMessages = AiChatManager.loadMessages(prevQuery);
                    if (previousMessages != null && previousMessages.size() > 4) {
                        while(previousMessages.size() > 4) {
                            previousMessages.remove(0);
                        }
                    }
                }
            }

            AiChatManager mgr = AiChatManager.getInstance();
            String conversationId = mgr.saveConversation(responseText, previousMessages,  ext);
            // An empty conversation id inserts nothing and leaves used_ai unchanged.
            if (!TextUtils.isEmpty(conversationId)) {
                Sheet sheet = this.sheet;
                // used_ai is set in memory before the database row is updated, so the update runs
                // at most once per loaded sheet.
                if (!sheet.usedAi) {
                    sheet.usedAi = true;
                    SheetDatabase database = SheetDatabase.getInstance();
                    String[] args = {sheet.guid};
                    Monitor lock = database.lock;
                    lock.a();
                    database.execSQL("UPDATE sheets set used_ai = 1 where guid = ?", args);
                    lock.b();
                }

                TextRange range;
                // With a guid, the response goes right after that block. The cached link end is
                // preferred over the page span's end. If no page span matches, it stays at the
                // selection end.
                if (!TextUtils.isEmpty(guid)) {
                    range = new TextRange(get_selection_end(), 0);
                    ArrayList pageSpans = DisplayUtils.collectSpans(content, 0, content.length(), PageSpan.class);
                    if (!pageSpans.isEmpty()) {
                        Iterator iterator = pageSpans.iterator();

                        while(iterator.hasNext()) {
                            PageSpan pageSpan = (PageSpan)iterator.next();
                            if (pageSpan.source.guid.equals(guid)) {
                                int spanEnd;
                                LinkInfo linkInfo = (LinkInfo)spanCache.get(guid);
                                if (linkInfo != null) {
                                    spanEnd = linkInfo.end;
                                } else {
                                    spanEnd = content.getSpanEnd(pageSpan);
                                }

                                if (spanEnd >= 0) {
                                    range.start = spanEnd;
                                }
                                break;
                            }
                        }
                    }
                } else if (overlapsSpan(get_selection_start(), get_selection_end()) && !"ext_node".equals(ext)) {
                    // Move the insertion point past any span that overlaps the selection
                    int insertPos;
                    // The scan stops at content.length() − 1. For example, with length 10 it never
                    // goes past 9.
                    for(insertPos = get_selection_end(); overlapsSpan(insertPos, insertPos) && insertPos < content.length() - 1; ++insertPos) {
                    }

                    range = new TextRange(insertPos, 0);
                } else {
                    // A non-empty selection is collapsed to its end before the range is taken.
                    if (get_selection_end() > get_selection_start()) {
                        int pos = get_selection_end();
                        setSelectionSafe(pos, pos);
                    }

                    range = new TextRange(get_selection_start(), get_selection_end() - get_selection_start());
                }

                TextRange beforeRange = getRangeAt(range.start);
                // A leading newline is added only for a collapsed selection where the range before
                // the insertion point is longer than one character.
                boolean needStartNewline = beforeRange != null && beforeRange.length > 1 && get_selection_start() == get_selection_end();
                // A trailing newline is added at the end of content or when the next character is
                // not a newline. The length test keeps charAt in bounds.
                boolean needEndNewline = range.start + range.length >= content.length() || content.charAt(range.start + range.length) != '\n';
                ArrayList messages = new ArrayList();
                messages.add(new ChatMessage("user", responseText));
                StringBuilder builder = new StringBuilder();
                builder.append(needStartNewline ? "\n" : "");
                androidx.activity.result.c.z(builder, TextUtils.isEmpty(question) ? "" : question, "![ait:", conversationId, "?");
                String followUp = builder.append(AiChatManager.encodeMessages(messages)).append("]").append(needEndNewline ? "\n" : emptySuffix).toString();
                int start = range.start;
                setSelectionSafe(start, start);
                // allowEdit and applyingRewrite are raised only around the replacement itself.
                allowEdit = true;
                applyingRewrite = true;
                replaceSpanText(range, followUp);
                applyingRewrite = false;
                allowEdit = false;
                scrollToSelection();
            }
        }
    }

    /**
     * The listener is reset before the text is handed to the main runner.
     */
    public final void setTextAsync(String markdownText) {
        if (listenerRef != null && listenerRef.get() != null) {
            ((EditorListener)listenerRef.get()).reset();
        }

        int markdownLength = markdownText.length();
        // The estimate is capped at 10000. For example, 25000 characters give 10000, and 300 give
        // 300.
        int estimatedCharCount = Math.min(10000, markdownLength);
        forceRefresh = true;
        TaskRunner.execute("main", new androidx.window.area.b_2(this, markdownText, estimatedCharCount, markdownLength));
    }

    /**
     * Attachments are searched before page spans, and page spans only when no attachment matched.
     * An attachment and a page found through the link cache also take one trailing newline. A page
     * span without a cache entry does not. The returned range has length 0. It starts at the
     * removed block's start, moved back over one preceding newline, or at the selection end when
     * nothing was found.
     */
    public final TextRange removeBlock(String guid) {
        TextRange selectionRange = new TextRange(get_selection_end(), 0);
        boolean pageMatch = false;
        int start = -1;
        int end = -1;
        ArrayList attachments = DisplayUtils.collectSpans(content, 0, content.length(), AttachmentSpan.class);
        if (!attachments.isEmpty()) {
            Iterator iterator = attachments.iterator();

            while(iterator.hasNext()) {
                AttachmentSpan attachmentSpan = (AttachmentSpan)iterator.next();
                if (attachmentSpan.model.guid.equals(guid)) {
                    start = content.getSpanStart(attachmentSpan);
                    end = content.getSpanEnd(attachmentSpan);
                    if (end < content.length() && content.charAt(end) == '\n') {
                        ++end;
                    }

                    pageMatch = true;
                    break;
                }
            }
        }

        if (!pageMatch) {
            ArrayList pageSpans = DisplayUtils.collectSpans(content, 0, content.length(), PageSpan.class);
            if (!pageSpans.isEmpty()) {
                Iterator iterator = pageSpans.iterator();

                while(iterator.hasNext()) {
                    PageSpan pageSpan = (PageSpan)iterator.next();
                    if (pageSpan.source.guid.equals(guid)) {
                        LinkInfo linkInfo = (LinkInfo)spanCache.get(guid);
                        if (linkInfo != null) {
                            start = linkInfo.start;
                            end = linkInfo.end;
                            if (end < content.length() && content.charAt(end) == '\n') {
                                ++end;
                            }
                        } else {
                            start = content.getSpanStart(pageSpan);
                            end = content.getSpanEnd(pageSpan);
                        }
                        break;
                    }
                }
            }
        }

        // Text is removed only for a non-empty range.
        if (start >= 0 && end > start) {
            selectionRange.start = start;
            if (start > 0 && content.charAt(start - 1) == '\n') {
                --selectionRange.start;
            }

            applyingRewrite = true;
            replaceRange(start, end, "", true);
            applyingRewrite = false;
        }

        // The chat entries for guid are dropped even when no block was found.
        AiChatManager mgr = AiChatManager.getInstance();
        ((HashMap)mgr.callbackRef).remove(guid);
        ((HashMap)mgr.cache).remove(guid);
        return selectionRange;
    }
}

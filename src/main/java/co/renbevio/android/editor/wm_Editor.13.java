package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.BaseBundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.EditText;

import co.renbevio.android.wm_Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.sync.DisplayUtils;
import app.sync.IntHolder;
import app.sync.SyncManager;
import app.sync.TaskRunner;

import app.editor.ui.EditableText;
import app.editor.ui.EditorActionCallback;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorStringTask;
import app.editor.ui.EditorTask;
import app.editor.ui.SpanReapplyTask;
import app.editor.ui.TextRange;
import app.editor.ui.UndoHistory;

import app.ui.ActionRunnable2;

import app.event.EventMessage;
import app.event.MessageEvent;
import app.events.SettingsEvent;
import app.event.ViewEvent;

import markdown.AiThinkingBlock;
import markdown.MarkdownUtils;

import app.span.AttachmentSpan;
import app.span.ColorSpan;
import app.span.ImageAttachmentSpan;
import app.span.NumberMarginSpan;

import app.sheet.Sheet;

import app.ai.AiChatManager;

import app.text.ActivityThreadHelper;

import org.greenrobot.eventbus.Subscribe;

/**
 * Extends the framework EditText, hence the lint suppression. It corrects selections around spans
 * and block starts, routes clipboard pastes into editor tasks, and reacts to bus events.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

    public Sheet sheet = null;

    public final HashMap spanCache = new HashMap();
    public final ArrayList spanList = new ArrayList();
    public final HashMap spanMap = new HashMap();
    public final HashSet pendingSpans = new HashSet();
    public final HashMap anchorIcons = new HashMap();

    public TextPaint textPaint = null;
    public Bitmap expandedBitmap = null;
    public Paint fillPaint = null;
    public Paint cursorPaint2 = null;
    public Paint cursorPaint = null;
    public Paint linePaint = null;

    public WeakReference listenerRef;
    public boolean allowEdits;

    public int headingInset = 0;
    public boolean readOnly = false;
    public boolean autoContinue;

    public boolean ignoreTextChanges = false;
    public boolean settingSelection = false;
    public boolean isSelectingAll = false;
    public boolean cursorMoved = false;

    public int lastCursor;
    public int pendingIndex = -1;
    public String pendingText = null;
    public boolean anchorAtStart = false;

    public boolean autoFormat = false;
    public EditableText content = null;
    public boolean inspecting = false;
    public boolean dirty2 = false;

    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    public final EditorTask clearTask = new EditorTask(this, 3);

    public ActionMode actionMode = null;
    public final EditorActionCallback actionCallback;
    public final UndoHistory clipListener;
    public boolean isBatchingEdits;
    public boolean hasTouchDrag;
    public boolean allowSpanEdit;
    public boolean allowEdit;
    public final HashSet blockTypes;
    public final HashMap headingIndex;
    public boolean dirty;

    public boolean insertingAi;
    public boolean hasPendingLayout;
    public boolean hasPendingUpdate;
    public boolean hasPendingEdit;
    public boolean hasPendingFocus;
    public boolean applyingRewrite;

    // Moves the new selection off positions reported by findSpanBounds, isBlockStartAt and
    // isCursorEditable; returns whether start or end was changed.
    public final boolean adjustSelection(int oldSelStart, int oldSelEnd, IntHolder start, IntHolder end, boolean isOneCharDeletion) {
        // Without content nothing is adjusted and the holders are left as given.
        if (this.content == null) {
            return false;
        }
        int selStart = start.value;
        int selEnd = end.value;
        boolean collapsed;
        // selEnd is a length, and 0 means a caret. Select-all skips every span correction.
        if (!this.isSelectingAll && selEnd == 0) {
            if (!this.findSpanBounds(selStart, (IntHolder)null, (IntHolder)null) && !this.isBlockStartAt(start.value) && !this.isCursorEditable(start.value)) {
                collapsed = false;
            } else {
                collapsed = true;
            }

            if (collapsed) {
                // With cursorMoved set, the caret steps forward past spans and non-editable
                // positions, then back off block starts. Otherwise it steps backward, and only
                // searches forward if that reaches 0.
                if (this.cursorMoved) {
                    while(start.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isCursorEditable(start.value))) {
                        ++start.value;
                    }

                    while(start.value > 0 && this.isBlockStartAt(start.value)) {
                        --start.value;
                    }
                } else {
                    while(start.value > 0 && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                        --start.value;
                    }

                    if (start.value == 0) {
                        while(start.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                            ++start.value;
                        }
                    }
                }
            }
        } else if (!this.isSelectingAll) {
            // An unchanged start means only the far end moved.
            if (oldSelStart == selStart) {
                if (!this.findSpanBounds(selStart + selEnd, (IntHolder)null, (IntHolder)null) && !this.isBlockStartAt(start.value + end.value) && !this.isCursorEditable(start.value + end.value)) {
                    collapsed = false;
                } else {
                    collapsed = true;
                }

                if (collapsed) {
                    // end.value is a length. If it is no greater than before, the selection shrank
                    // or kept its size and the end retreats; otherwise the end advances.
                    if (oldSelEnd >= end.value) {
                        while(end.value > 0 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                            --end.value;
                        }

                        // If shrinking pulled the end all the way back to the start, it is pushed
                        // forward instead. The bound of length - 1 keeps the end position inside
                        // the text.
                        if (end.value == 0) {
                            while(start.value + end.value < this.content.length() - 1 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                                ++end.value;
                            }
                        }
                    } else {
                        while(start.value + end.value < this.content.length() - 1 && (this.findSpanBounds(start.value + end.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value + end.value) || this.isCursorEditable(start.value + end.value))) {
                            ++end.value;
                        }
                    }
                }

                // anchorAtStart records which side is being extended. It is cleared when the end
                // grows and set when the start moves left, except on a one-character deletion.
                if (end.value > oldSelEnd) {
                    this.anchorAtStart = false;
                }
            } else if (oldSelStart > selStart && oldSelEnd > selEnd) {
                // oldSelEnd is a length, so oldEnd is the absolute end of the old selection. The
                // start is moved forward and the length is recomputed so that end stays put.
                // Example: old start 10 with length 5 gives oldEnd 15. If positions 8 and 9 are
                // blocked, start goes from 8 to 10, is bumped to 11 because it equals oldSelStart,
                // and the length becomes 4.
                int oldEnd = oldSelEnd + oldSelStart;
                if (this.findSpanBounds(selStart, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value)) {
                    while(start.value + end.value < this.content.length() && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                        ++start.value;
                    }

                    if (start.value == oldSelStart) {
                        ++start.value;
                    }

                    end.value = oldEnd - start.value;
                }
            } else if (oldSelStart > selStart) {
                IntHolder newStart = new IntHolder();
                IntHolder newEnd = new IntHolder();
                if (this.findSpanBounds(selStart, newStart, newEnd)) {
                    // The start keeps walking back over blocked positions only when the selection
                    // grew by exactly one character at the front. The length grows by the same
                    // amount, so the end does not move.
                    if (start.value == oldSelStart - 1 && end.value == oldSelEnd + 1) {
                        while(start.value > 0 && (this.findSpanBounds(start.value, (IntHolder)null, (IntHolder)null) || this.isBlockStartAt(start.value) || this.isCursorEditable(start.value))) {
                            --start.value;
                            ++end.value;
                        }
                    } else if (start.value == newStart.value && end.value == newEnd.value) {
                        start.value = newStart.value + newEnd.value;
                        end.value = 0;
                    }
                }

                if (!isOneCharDeletion) {
                    this.anchorAtStart = true;
                }
            }
        }

        if (!this.isSelectingAll) {
            // A selection whose start lies in a span is trimmed to begin after that span, keeping
            // its absolute end. Example: start 4 with length 6 (end 10), inside a span at 2 with
            // length 5, gives start 7 with length 3. A caret (length 0) is left alone.
            IntHolder spanStart = new IntHolder();
            IntHolder spanLength = new IntHolder();
            if (this.findSpanBounds(start.value, spanStart, spanLength)) {
                if (end.value > 0) {
                    int selectionEnd = start.value + end.value;
                    start.value = spanStart.value + spanLength.value;
                    end.value = selectionEnd - start.value;
                }
            }
        }

        if (!this.autoFormat) {
            int colorLength = 0;
            boolean hasColorSpan = false;
            int colorStart = -1;
            int rangeStart = -1;
            TextRange pos;
            if (oldSelStart < this.content.length() && (pos = this.getRangeAt(oldSelStart)) != null) {
                rangeStart = pos.start;
                // TextRange.end is a length, so pos.end + rangeStart is the absolute end of the
                // range.
                ArrayList colorSpans = DisplayUtils.findSpans(this.content, rangeStart, pos.end + rangeStart, ColorSpan.class);
                if (!colorSpans.isEmpty()) {
                    hasColorSpan = true;
                    ColorSpan colorSpan = (ColorSpan)colorSpans.get(0);
                    colorStart = this.content.getSpanStart(colorSpan);
                    colorLength = this.content.getSpanEnd(colorSpan) - colorStart;
                }
            }

            if (hasColorSpan) {
                TextRange selRange = null;
                int lineStart = findLineStart(start.value, this.content);
                int lineEnd = findLineEnd(start.value + end.value, this.content);
                if (lineStart >= 0 && lineEnd >= 0) {
                    selRange = new TextRange(lineStart, lineEnd - lineStart);
                }

                // Unless this is a one-character deletion, the caret collapses to just after the
                // ColorSpan in two cases: the selection has left the line of the colored range, or
                // it starts past the span's start.
                if ((selRange != null && rangeStart != selRange.start || start.value > colorStart) && !isOneCharDeletion) {
                    // This call is made for its side effect: findSpanAt reloads image spans when
                    // colorStart lies in the first ColorSpan of the content.
                    this.findSpanAt(colorStart);
                    start.value = colorStart + colorLength;
                    end.value = 0;
                }
            }
        }

        // changed is measured against the values received, not against the old selection.
        boolean changed = start.value != selStart || end.value != selEnd;
        // cursorMoved is cleared on every call, so it steers only one adjustment.
        this.cursorMoved = false;
        return changed;
    }

    public final String getWordAt(int pos) {
        // Returns the text from findLineStart to findLineEnd around pos. It returns "" when either
        // lookup is negative or the end runs past the content.
        int startPos = findLineStart(pos, this.content);
        int stopPos = findLineEnd(pos, this.content);
        return startPos >= 0 && stopPos >= 0 && stopPos <= this.content.length() ? this.content.toString().substring(startPos, stopPos) : "";
    }

    // Checks that the text is not blank and fits the size limits of the AI feature.
    public final boolean validateAiText(String text, String feature, boolean selection) {
        HashMap flags = (HashMap) AiChatManager.getInstance().featureFlags;
        // The blank-text check runs only when the flag for feature is false. When the flag is
        // true, blank text goes straight to the size checks.
        if (!(Boolean) flags.get(feature)) {
            int length = text.length();
            int first;
            int codePoint;
            // Whitespace is trimmed from both ends by code point, so surrogate pairs are stepped
            // over whole and Character.isWhitespace decides what counts as whitespace.
            for(first = 0; first < length; first += Character.charCount(codePoint)) {
                codePoint = text.codePointAt(first);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
            }

            int count;
            for(count = length; count > first; count -= Character.charCount(codePoint)) {
                codePoint = Character.codePointBefore(text, count);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
            }

            // This is reached with first == count when text is empty or only whitespace.
            if (TextUtils.isEmpty(text.substring(first, count))) {
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    if (selection) {
                        ((EditorListener)this.listenerRef.get()).showMessage(pro.renbevio.android.R.string.ai_seltext_empty, true);
                    } else {
                        ((EditorListener)this.listenerRef.get()).showMessage(pro.renbevio.android.R.string.ai_text_empty, true);
                    }
                }

                return false;
            }
        }

        IntHolder start = new IntHolder();
        IntHolder end = new IntHolder();
        ActivityThreadHelper.findRange(text, 12601, start, end);
        // These four features also require end to reach 63. Shorter text is rejected with the same
        // message as blank text.
        if (end.value < 63 && ("ai_review".equals(feature) || "chat_shendu".equals(feature) || "shorten".equals(feature) || "summary".equals(feature))) {
            if (this.listenerRef != null && this.listenerRef.get() != null) {
                if (selection) {
                    ((EditorListener)this.listenerRef.get()).showMessage(pro.renbevio.android.R.string.ai_seltext_empty, true);
                } else {
                    ((EditorListener)this.listenerRef.get()).showMessage(pro.renbevio.android.R.string.ai_text_empty, true);
                }

                return false;
            }

            // The check fails whether or not a listener is there to show the message.
            return false;
        } else if (end.value > 12600) {
            if (this.listenerRef != null && this.listenerRef.get() != null) {
                ((EditorListener)this.listenerRef.get()).showMessage(pro.renbevio.android.R.string.ai_text_too_large, true);
            }

            return false;
        } else {
            return true;
        }
    }

    public final TextRange clampRange(TextRange range) {
        // Widens the range to whole lines; the result's length is s2 - s1. Returns null when
        // either lookup is negative.
        int start = range.start;
        int end = range.end + range.start;
        int s1 = findLineStart(start, this.content);
        int s2 = findLineEnd(end, this.content);
        return s1 >= 0 && s2 >= 0 ? new TextRange(s1, s2 - s1) : null;
    }

    public final TextRange findSpanAt(int pos) {
        TextRange posRange = null;
        // Only the first ColorSpan in the whole content is considered.
        ArrayList colorSpans = DisplayUtils.findSpans(this.content, 0, this.content.length(), ColorSpan.class);
        if (!colorSpans.isEmpty()) {
            int colorStart = this.content.getSpanStart(colorSpans.get(0));
            int colorEnd = this.content.getSpanEnd(colorSpans.get(0));
            posRange = new TextRange(colorStart, colorEnd - colorStart);
        }

        // Both ends are inclusive, so pos equal to the span's end still matches. A match also
        // reloads image spans.
        if (posRange != null && pos >= posRange.start && pos <= posRange.start + posRange.end) {
            this.reloadImageSpans();
            return posRange;
        } else {
            return null;
        }
    }

    public final void pasteFromClipboard(boolean removeHtml) {
        // The selection is deleted before the clipboard is read, so every overlapsSpan check below
        // sees a collapsed selection.
        this.toggleBlock(false, false);
        if (this.hasSelection()) {
            this.deleteRange(this.get_selection_start(), this.get_selection_end());
        }

        ClipboardManager clipManager = (ClipboardManager) wm_Application.appContext.getSystemService("clipboard");
        boolean clipSuccess = false;
        if (clipManager != null && clipManager.hasPrimaryClip()) {
            ClipData clipData = clipManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() != 0) {
                ClipDescription desc = clipData.getDescription();
                BaseBundle extras = desc != null ? desc.getExtras() : null;
                if (extras != null) {
                    // Text stored under "co.renbevio.original" in the description extras wins over
                    // every item and is passed with mode 0.
                    String rawText = extras.getString("co.renbevio.original", (String)null);
                    if (rawText != null && !rawText.isEmpty()) {
                        TaskRunner.execute("main", new EditorStringTask(this, rawText, 0));
                        clipSuccess = true;
                    }
                }

                // Items are tried in order, and the first one yielding text ends the loop. HTML is
                // used (mode 1) unless removeHtml is set or the caret is in a span. If getText is
                // null, a URI's coerced text is used (mode 3). Otherwise plain text is used (mode
                // 2). Items with neither text nor URI are skipped.
                for(int clipIndex = 0; !clipSuccess && clipIndex < clipData.getItemCount(); ++clipIndex) {
                    ClipData.Item clipItem = clipData.getItemAt(clipIndex);
                    if (!removeHtml && clipItem.getHtmlText() != null && !this.overlapsSpan(this.get_selection_start(), this.get_selection_end())) {
                        String htmlText = clipItem.getHtmlText();
                        TaskRunner.execute("main", new EditorStringTask(this, htmlText, 1));
                        clipSuccess = true;
                    } else if (clipItem.getText() == null) {
                        if (clipItem.getUri() != null) {
                            CharSequence coerced = clipItem.coerceToText(wm_Application.appContext);
                            // Coerced text starting with "intent:" is skipped and the next item is
                            // tried.
                            if (coerced != null && !coerced.toString().startsWith("intent:")) {
                                String uriText = coerced.toString();
                                TaskRunner.execute("main", new EditorStringTask(this, uriText, 3));
                                clipSuccess = true;
                            }
                        }
                    } else {
                        String plainText = clipItem.getText().toString();
                        // Inside a span, newlines become spaces, so the paste adds no line break
                        // there.
                        if (this.overlapsSpan(this.get_selection_start(), this.get_selection_end()) && plainText.contains("\n")) {
                            plainText = plainText.replace("\n", " ");
                        }

                        TaskRunner.execute("main", new EditorStringTask(this, plainText, 2));
                        clipSuccess = true;
                    }
                }
            }
        }
    }

    @Override
    public final void setSelection(int start, int end) {
        // adjustSelection works with a start and a length, so end is converted to a length.
        // Example: setSelection(5, 9) gives start 5 with length 4. The current selection is passed
        // the same way.
        IntHolder startHolder = new IntHolder(start);
        int length = end - start;
        IntHolder endHolder = new IntHolder(length);
        // settingSelection stays true across the adjustment, the platform call and
        // updateSelectionState, and is cleared afterwards.
        settingSelection = true;
        if (adjustSelection(get_selection_start(), get_selection_end() - get_selection_start(), startHolder, endHolder, false)) {
            int adjEnd = startHolder.value + endHolder.value;
            super.setSelection(startHolder.value, adjEnd);
            updateSelectionState(startHolder.value, endHolder.value);
        }
        else {
            super.setSelection(start, end);
            updateSelectionState(start, length);
        }
        settingSelection = false;
    }


    @Subscribe
    public void onEvent(EventMessage msg) {
        if (!readOnly && (msg.changed || msg.removed) && msg.data != null) {
            HashMap p = msg.data;
            String guid = (String) p.get("guid");
            // sheet.guid must be non-null here.
            if (sheet != null && sheet.guid.equals(guid)) {
                set_sheet((Sheet) p.get("object"));
            }
        }
    }

    @Subscribe
    public void onEvent(ViewEvent event) {
        if (!readOnly) {
            if (event.reloadSpans) {
                if (isEnabled()) {
                    Editable editable = getEditableText();
                    if (editable == null) {
                        return;
                    }

                    ArrayList imageSpans = DisplayUtils.findSpans(editable, 0, editable.length(), ImageAttachmentSpan.class);
                    if (!imageSpans.isEmpty()) {
                        for(Object item : imageSpans) {
                            ImageAttachmentSpan imageSpan = (ImageAttachmentSpan) item;
                            if (event.guid.equals(imageSpan.model.key)) {
                                int spanStart = editable.getSpanStart(imageSpan);
                                int spanEnd = editable.getSpanEnd(imageSpan);
                                if (spanStart >= 0 && spanEnd >= 0) {
                                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. Re-setting a span at
                                    // its own bounds makes the Editable report a span change for
                                    // the updated image.
                                    editable.setSpan(imageSpan, spanStart, spanEnd, 33);
                                }
                            }
                        }
                    }

                    restyleVisibleText();
                    return;
                }

                // A disabled editor has its text reset from content instead. ignoreTextChanges is
                // raised around setText so change handling that reads the flag can skip this
                // reload.
                ignoreTextChanges = true;
                setText(content);
                ignoreTextChanges = false;
                return;
            }

            // Only the first set flag is handled, and each message needs a live listener.
            if (event.spaceAlmostFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).setHeader(getResources().getString(pro.renbevio.android.R.string.space_almost_full));
                    return;
                }
            } else if (event.spaceFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).setHeader(getResources().getString(pro.renbevio.android.R.string.space_full));
                    return;
                }
            } else if (event.uploadLimited) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener)listenerRef.get()).showMessage(pro.renbevio.android.R.string.upload_limited, true);
                    return;
                }
            } else if (event.imageTooBig && listenerRef != null && listenerRef.get() != null) {
                ((EditorListener)listenerRef.get()).setCaption(String.format(getResources().getString(pro.renbevio.android.R.string.image_too_big), DisplayUtils.formatBytes(20971520L)));
                return;
            }
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if (!readOnly) {
            // save is checked first, so an event carrying both save and load only saves.
            if (event.save) {
                saveSheetState();
            } else if (event.load) {
                loadDocument();
            }
        }
    }

    @Subscribe
    public void onEvent(SettingsEvent event) {
        if (!readOnly) {
            if (event.aiResult) {
                String threadId = event.guid;
                String responseText = event.text;
                ArrayList fullMessages = event.messages;
                // The censor text and the "![tbl:" marker are checked against the response after
                // stripListMarker. Either one sends the result to the in-place insert branch
                // instead of the query update.
                String response = MarkdownUtils.stripListMarker(responseText);
                boolean appendResult = true;
                String censoredText = "**" + this.getResources().getString(pro.renbevio.android.R.string.ai_censor) + "**";
                if (censoredText.equals(response) || response.contains("![tbl:")) {
                    appendResult = false;
                }

                // Nothing is written without messages, a thread id and response text. dirty is
                // still cleared below in every case.
                if (fullMessages != null && !fullMessages.isEmpty() && !TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(responseText)) {
                    ArrayList image = DisplayUtils.findSpans(this.content, 0, this.content.length(), AttachmentSpan.class);
                    if (!image.isEmpty()) {
                        Iterator imageSpan = image.iterator();
                        while(imageSpan.hasNext()) {
                            AttachmentSpan text = (AttachmentSpan)imageSpan.next();
                            AiThinkingBlock newText = text.model;
                            // Only the first AttachmentSpan whose model key matches threadId is
                            // rewritten; the break stops the search.
                            if (threadId.equals(newText.key)) {
                                int spanStart = this.content.getSpanStart(text);
                                int spanEnd = this.content.getSpanEnd(text);
                                int cursorPos;
                                if (newText.thinking) {
                                    cursorPos = this.get_selection_start();
                                    StringBuilder replacement = new StringBuilder();
                                    TextRange range = this.getRangeAt(spanStart);
                                    if (range != null) {
                                        NumberMarginSpan marker = this.findListSpanAt(spanStart);
                                        int spanLevel = marker != null ? marker.level : 0;
                                        // The -1 limit keeps trailing empty strings, so a trailing
                                        // newline gives a final "- " line. Example: "a\nb" at list
                                        // level 1 becomes "\t- a\n\t- b".
                                        for(String line : responseText.split("\n", -1)) {
                                            if (replacement.length() > 0) {
                                                replacement.append("\n");
                                            }

                                            replacement.append(String.join("", Collections.nCopies(spanLevel, "\t")));
                                            replacement.append("- ");
                                            replacement.append(line);
                                        }

                                        // pendingMessages is a fresh list, so
                                        // setLastAssistantReply does not change event.messages
                                        // itself.
                                        ArrayList pendingMessages = new ArrayList(fullMessages);
                                        AiChatManager.setLastAssistantReply(replacement.toString(), pendingMessages);
                                        String newText1 = "![aic:" + DisplayUtils.newAiId() + "?" + AiChatManager.encodeMessages(pendingMessages) + "]\n";
                                        replacement.append(newText1);
                                        // applyingRewrite is raised only for the duration of the
                                        // replacement.
                                        this.applyingRewrite = true;
                                        this.replaceSpanText(range, replacement.toString());
                                        this.applyingRewrite = false;
                                        // A caret at or after the replaced range moves forward by
                                        // the inserted length. A caret before it keeps its offset.
                                        if (cursorPos >= range.start) {
                                            cursorPos += replacement.length();
                                            this.setSelectionSafe(cursorPos, cursorPos);
                                        } else {
                                            this.setSelectionSafe(cursorPos, cursorPos);
                                        }

                                        // The conversation is deleted only after its result has
                                        // been written into the text.
                                        AiChatManager.getInstance().deleteConversation(threadId);
                                        SyncManager.getInstance().resetTimer();
                                        Editable appliedEditable = this.getEditableText();
                                        if (appliedEditable != null) {
                                            TaskRunner.execute("main", new ActionRunnable2(appliedEditable, range, replacement.toString(), 10));
                                        }
                                    }
                                } else if (appendResult && !this.dirty) {
                                    cursorPos = this.get_selection_start();
                                    this.insertingAi = true;
                                    newText.setQuery(AiChatManager.encodeMessages(fullMessages));
                                    String output = newText.buildQuery();
                                    this.applyingRewrite = true;
                                    this.replaceRange(spanStart, spanEnd, output, false);
                                    this.applyingRewrite = false;
                                    if (cursorPos >= spanStart) {
                                        cursorPos += output.length();
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    } else {
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    }

                                    this.insertingAi = false;
                                    AiChatManager.getInstance().deleteConversation(threadId);
                                    SyncManager.getInstance().resetTimer();
                                } else {
                                    cursorPos = this.get_selection_start();
                                    // A newline is added only on a side where the span is not
                                    // already at a line boundary. Example: a span in the middle of
                                    // a line gets "\n" before and after.
                                    boolean prefixNewline = spanStart > 0 && this.content.charAt(spanStart - 1) != '\n';
                                    boolean suffixNewline = spanEnd < this.content.length() && this.content.charAt(spanEnd) != '\n';
                                    String insertText = (prefixNewline ? "\n" : "") + responseText + "\n![aic:" + DisplayUtils.newAiId() + "?" + AiChatManager.encodeMessages(fullMessages) + "]" + (suffixNewline ? "\n" : "");
                                    this.applyingRewrite = true;
                                    this.replaceRange(spanStart, spanEnd, insertText, true);
                                    this.applyingRewrite = false;
                                    if (cursorPos >= spanStart) {
                                        cursorPos += insertText.length();
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    } else {
                                        this.setSelectionSafe(cursorPos, cursorPos);
                                    }

                                    AiChatManager.getInstance().deleteConversation(threadId);
                                    SyncManager.getInstance().resetTimer();
                                    Editable appliedEditable = this.getEditableText();
                                    if (appliedEditable != null) {
                                        TaskRunner.execute("main", new SpanReapplyTask(appliedEditable, spanStart, insertText, 0));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // dirty is cleared after every aiResult event, whether or not a span matched.
                if (this.dirty) {
                    this.dirty = false;
                }
            } else if (event.restyle) {
                restyleVisibleText();
            } else if (event.removeBlock) {
                String bq = event.guid;
                if (!TextUtils.isEmpty(bq)) {
                    this.removeBlock(bq);
                }
            }
        }
    }

}

package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import app.ai.AiChatManager;
import app.editor.ui.EditableText;
import editing.EditorArgTask;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorTask;
import app.editor.ui.LinkInfo;
import app.editor.ui.TextRange;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import markdown.MarkdownUtils;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import support.EditorDelegate;
import app.sync.DisplayUtils;
import app.sync.TaskRunner;

/**
 * EditText that edits markdown-like text held in content, whose paragraphs carry NumberMarginSpan
 * markers (type in text, level), plus PageSpan ranges for articles.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {

    public boolean allowEdits;
    public WeakReference ownerRef;
    public boolean hasPendingNode;
    public int savedOffset;
    public EditorDelegate delegate = null;
    public final ArrayList pendingItems = new ArrayList<>();
    public final HashMap<String, LinkInfo> spanCache = new HashMap<>();
    public final HashMap entryMap = new HashMap<>();
    public final HashSet markedKeys = new HashSet<>();
    public final HashMap extraMap = new HashMap<>();
    public final ArrayList changeList = new ArrayList<>();
    public TextPaint textPaint = null;
    public Bitmap checkedBitmap = null;
    public Paint paint = null;
    public int lastSelectionEnd = 0;
    public boolean autoContinue = false;
    public boolean autoFormat = false;
    public boolean isSelectingAll = false;
    public boolean changedDuringEdit = false;
    public boolean isInternalEdit = false;
    public boolean pendingRefresh = false;
    public EditableText content = null;
    public final EditorTask refreshTask = new EditorTask(this, 2);
    public boolean editingBlock;
    public boolean inlineEditing;
    public boolean batching;
    public final HashSet<String> blockTypes;
    public boolean applyingRewrite;
    public boolean selectionLocked;

    // Turns the selected paragraphs into headings of the given level.
    public final void toggleHeading(int level) {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = paragraphStart(selStart, content);
        int end = paragraphEnd(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        // level 2 builds "## " (prefixLen 3), and level 0 yields just " ". Every later delta is
        // measured against this length.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            builder.append("#");
        }
        builder.append(" ");
        String prefix = builder.toString();
        // An empty paragraph, or one holding only a newline, has no span to rewrite, so the prefix
        // is inserted at its start and nothing else happens.
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, prefix, true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.spansBetween(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        // Without a span in the paragraph range there is nothing to convert, and the call exits
        // without touching the text.
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        // Once any block span has been removed, this call makes no further edits here; the rest of
        // the work goes to a task posted to "main", so edits never run against span positions that
        // were just changed.
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorArgTask(this, level, 3));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        // Starts are copied before any edit, because each replacement moves the spans after it.
        // The loop re-derives the live position as the copied start plus the shift built up so
        // far.
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        // batching stays true across the whole loop and is cleared only after refreshAfterEdit, so
        // the per-span edits and the refresh run as one batch.
        batching = true;
        int offset = 0;
        int prefixLen = prefix.length();
        for (int fixedStart : fixedStarts) {
            // offset is the net length change of all earlier replacements. Turning "- " (2 chars)
            // into "## " (3 chars) adds 1, so the next copied start is read 1 later.
            int currentStart = fixedStart + offset;
            // The span is looked up again at the shifted position instead of reusing the copied
            // reference, since the replacement may have swapped the span object.
            NumberMarginSpan span = findListSpanAt(currentStart);
            // If no span is found at the expected spot, the position bookkeeping no longer matches
            // the text. The remaining paragraphs are left untouched, but the refresh and selection
            // restore below still run.
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            // A separator is replaced whole, from its start to its span end, so delta is prefix
            // length minus the full separator length and can be negative.
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, prefix, true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                // Only a selection edge at or after the edited start moves with the text. An edge
                // before it keeps its position.
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                // For headings only the marker text returned by getSpanRangeAt is replaced, so the
                // heading's own text stays. If no range is found, the span is skipped and offset
                // is unchanged.
                TextRange spanRange = getSpanRangeAt(currentStart);
                // a heading of the same level stays as it is
                if (spanRange == null || span.level == level) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                // Ordered items use findOrderedListRange for their marker range, not
                // getSpanRangeAt.
                TextRange spanRange = findOrderedListRange(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")
                    || spanType.endsWith("quote")
                    || spanType.endsWith("codeblock")
                    || spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, prefix);
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                // A plain paragraph has no marker to replace, so the prefix is inserted and the
                // shift is the full prefix length.
                replaceRange(currentStart, currentStart, prefix, true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        // isInternalEdit is cleared before the refresh, and the selection is restored last, using
        // positions already corrected for every shift.
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

    // Collects the leading heading and the following list items into the text for "gen_article".
    public final boolean generateArticle(int type) {
        int articleEnd = -1;
        String heading = "";
        boolean hasTitle = false;
        boolean hasText = false;
        boolean lastBlank = false;
        boolean hasBlank = false;
        StringBuilder previewText = new StringBuilder();
        // type is used as the character offset where the scan starts, and spans are read in order
        // up to the end of the text.
        ArrayList<NumberMarginSpan> spans = DisplayUtils.spansBetween(
                content, type, content.length(), NumberMarginSpan.class);

        if (!spans.isEmpty()) {
            int len = spans.size();
            for (int p = 0; p < len; p++) {
                NumberMarginSpan span = spans.get(p);
                int p0 = content.getSpanStart(span);
                int p1 = content.getSpanEnd(span);
                boolean stop = false;

                if (span.text.endsWith("heading")) {
                    if (hasText) {
                        if (articleEnd < 0) {
                            // For a heading that follows collected text, the article ends one
                            // character before the heading. A heading at offset 0 or 1 gives 0.
                            articleEnd = p0 > 1 ? p0 - 1 : 0;
                        }
                        stop = true;
                    } else if (!hasTitle) {
                        String source = content
                                .subSequence(p0, p1)
                                .toString();
                        String title = MarkdownUtils
                                .stripHeadingPrefix(source);
                        String pageText = MarkdownUtils
                                .toPlainText(title);
                        heading = "# " + pageText + "\n";
                        // hasBlank marks that a single blank paragraph may follow the title. A
                        // list item clears it.
                        hasBlank = true;
                        hasTitle = true;
                    } else {
                        stop = true;
                    }
                } else if (!span.text.endsWith("normal")
                        || (p1 - p0) > 1) {
                    if (!span.text.endsWith("unorderlist")) {
                        stop = true;
                    } else {
                        if (!hasText) {
                            hasText = true;
                        }
                        String source = content
                                .subSequence(p0, p1).toString();
                        String text = MarkdownUtils
                                .stripListMarker(source);
                        String itemText = MarkdownUtils
                                .toPlainText(text);
                        if (previewText.length() > 0) {
                            previewText.append("\n");
                        }
                        // Each list level adds a tab. A level 2 item reads "\t\t- text", and items
                        // are joined by newlines.
                        String indent = String.join("",
                                Collections.nCopies(span.level, "\t"));
                        previewText.append(indent).append("- ").append(itemText);
                        hasBlank = false;
                    }
                } else {
                    if (!hasText) {
                        hasText = true;
                    }
                    // A blank paragraph is accepted at most once, only after a title and before
                    // any list item. Any other blank paragraph ends the scan.
                    if (!lastBlank && hasTitle && hasBlank) {
                        hasBlank = false;
                        lastBlank = true;
                    } else {
                        stop = true;
                    }
                }

                if (stop) {
                    break;
                }
                // articleEnd moves to the end of each accepted span, so it always marks the last
                // span taken into the article.
                articleEnd = p1;
            }
        }

        // If the first span stopped the scan, or there were no spans, the insertion point falls
        // back to the end of the text.
        if (articleEnd < 0) {
            articleEnd = content.length();
        }
        if (!TextUtils.isEmpty(heading)) {
            previewText.insert(0, heading);
        }
        // When validation fails, the method returns false before the selection moves or anything
        // is inserted.
        if (!validateAiText(previewText.toString(), "gen_article", false)) {
            return false;
        }
        // isSelectingAll is true only for the duration of this selection change.
        isSelectingAll = true;
        setSelectionSafe(articleEnd, articleEnd);
        isSelectingAll = false;
        scrollToSelection();
        insertWithQuote(previewText.toString(), "gen_article", "");
        return true;
    }

    public final void toggleOrderedList() {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = paragraphStart(selStart, content);
        int end = paragraphEnd(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, "1. ", true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.spansBetween(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorTask(this, 15));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        // Same offset scheme as toggleHeading, but with the fixed prefix "1. ". prefixLen 3 must
        // equal that string's length, or every later start and selection edge drifts.
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        batching = true;
        int offset = 0;
        int prefixLen = 3;
        for (int fixedStart : fixedStarts) {
            int currentStart = fixedStart + offset;
            NumberMarginSpan span = findListSpanAt(currentStart);
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, "1. ", true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                // already an ordered list
                continue;
            } else if (spanType.endsWith("quote")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("codeblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "1. ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                replaceRange(currentStart, currentStart, "1. ", true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

    // Removes the page span of the given article and drops its cached data.
    public final void removeArticle(String articleGuid) {
        int savedLeft = get_selection_end();
        ArrayList<PageSpan> list = DisplayUtils.spansBetween(
                content, 0, content.length(), PageSpan.class);
        int start = -1;
        int end   = -1;
        int currentStart = -1;
        if (!list.isEmpty()) {
            for (PageSpan ps : list) {
                if (!ps.source.guid.equals(articleGuid)) continue;
                // Positions cached in spanCache for this guid take precedence over the span's live
                // start and end.
                LinkInfo savedInfo = spanCache.get(articleGuid);
                if (savedInfo != null) {
                    currentStart = savedInfo.anchor;
                    start = savedInfo.start;
                    end = savedInfo.end;
                } else {
                    start = content.getSpanStart(ps);
                    end = content.getSpanEnd(ps);
                    // Without a cached entry, the anchor is the span start minus the page name
                    // length. It stays -1 when the span starts too close to the text beginning,
                    // and then no refresh follows the deletion.
                    if (start >= ps.getName().length()) {
                        currentStart = start - ps.getName().length();
                    }
                }
                // Only the first page span with a matching guid is considered.
                break;
            }
        }
        // Text is deleted only for a non-empty range. Otherwise the selection goes back to the
        // previous selection end.
        if (start >= 0 && end > start) {
            applyingRewrite = true;
            isInternalEdit = true;
            replaceRange(start, end, "", true);
            isInternalEdit = false;
            if (currentStart >= 0) refreshAfterEdit(new TextRange(currentStart, 0));
            applyingRewrite = false;
            savedLeft = start;
        }
        // The manager's entries for this guid are dropped even when no page span was found.
        AiChatManager agent = AiChatManager.getInstance();
        ((HashMap) agent.data).remove(articleGuid);
        ((HashMap) agent.callbacks).remove(articleGuid);
        setSelectionSafe(savedLeft, 0);
        scrollToSelection();
    }

    public final void toggleQuote() {
        int selStart = get_selection_start();
        int selectionLen = get_selection_end() - selStart;
        int start = paragraphStart(selStart, content);
        int end = paragraphEnd(selStart + selectionLen, content);
        TextRange tr = null;
        if (start >= 0 && end >= 0) {
            tr = new TextRange(start, end - start);
        }
        if (tr == null) {
            return;
        }
        if (tr.length == 0 || (tr.length == 1 && content.charAt(tr.start) == '\n')) {
            changedDuringEdit = true;
            replaceRange(tr.start, tr.start, "> ", true);
            return;
        }
        ArrayList<NumberMarginSpan> spans = DisplayUtils.spansBetween(
                content, tr.start, tr.start + tr.length, NumberMarginSpan.class);
        if (spans.isEmpty()) {
            return;
        }
        boolean needFullRefresh = false;
        for (NumberMarginSpan s : spans) {
            if (blockTypes.contains(s.text)) {
                removeBlockSpan(s);
                needFullRefresh = true;
            }
        }
        if (needFullRefresh) {
            TaskRunner.execute("main",
                    new EditorTask(this, 12));
            return;
        }
        isInternalEdit = true;
        int curSelStart = get_selection_start();
        int curSelEnd = get_selection_end();
        ArrayList<Integer> fixedStarts = new ArrayList<>();
        for (NumberMarginSpan s : spans) {
            fixedStarts.add(content.getSpanStart(s));
        }
        batching = true;
        int offset = 0;
        // prefixLen 2 must equal the length of "> ". Quote paragraphs are skipped without
        // shifting, and the other types follow the same offset scheme as toggleHeading.
        int prefixLen = 2;
        for (int fixedStart : fixedStarts) {
            int currentStart = fixedStart + offset;
            NumberMarginSpan span = findListSpanAt(currentStart);
            if (span == null) {
                break;
            }
            String spanType = span.text;
            int spanEnd = content.getSpanEnd(span);
            changedDuringEdit = true;
            if (spanType.endsWith("sep")) {
                replaceRange(currentStart, spanEnd, "> ", true);
                int delta = prefixLen - (spanEnd - currentStart);
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("heading")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("unorderlist")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("orderedlist")) {
                TextRange spanRange = findOrderedListRange(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("quote")) {
                // already a quote
                continue;
            } else if (spanType.endsWith("codeblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else if (spanType.endsWith("commentblock")) {
                TextRange spanRange = getSpanRangeAt(currentStart);
                if (spanRange == null) {
                    continue;
                }
                replaceSpanText(spanRange, "> ");
                int delta = prefixLen - spanRange.length;
                offset += delta;
                if (currentStart <= curSelStart) {
                    curSelStart += delta;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += delta;
                }
            } else {
                replaceRange(currentStart, currentStart, "> ", true);
                offset += prefixLen;
                if (currentStart <= curSelStart) {
                    curSelStart += prefixLen;
                }
                if (currentStart <= curSelEnd) {
                    curSelEnd += prefixLen;
                }
            }
        }
        isInternalEdit = false;
        refreshAfterEdit(tr);
        batching = false;
        setSelectionSafe(curSelStart, curSelEnd);
    }

}

/*
 * Writes one paragraph run of an AttributedString to an Exporter. emit takes the run's slice of
 * the paragraph and reads its "para" style, calls the exporter's style-specific opening hook,
 * walks the inline runs through a handler, and calls the matching closing hook followed by
 * startBlock. One-element arrays shared with the caller carry the previous paragraph's style, text
 * and level from one emit call to the next. The exporter hooks read these arrays before they are
 * overwritten at the end.
 */
package app.sync;

import android.text.TextUtils;

import app.util.BoolRef;

import export.BlockNodeHandler;
import export.Exporter;
import export.InlineSpanHandler;

import markdown.AttributedString;
import markdown.SpanSink;
import markdown.TextSpan;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ParagraphHandler implements SpanSink {
    // Generic holders: the fields keep whatever the chosen constructor passes in
    public final Object owner;
    public final int[] levelHolder;
    public final Object source;
    public final Object lastTextHolder;
    public final Serializable styleHolder;
    public final Object prevStyleHolder;

    /**
     * Stores a SyncManager as owner and places the other arguments in the holders; each value is
     * kept exactly as passed.
     */
    public ParagraphHandler(SyncManager syncManager, int[] counts, String key, boolean[] flags, String value, boolean[] results) {
        this.owner = syncManager;
        this.levelHolder = counts;
        this.source = key;
        this.lastTextHolder = flags;
        this.styleHolder = value;
        this.prevStyleHolder = results;
    }

    @Override
    public void emit(TextSpan run, BoolRef visitedRef) {
        Exporter exporter = (Exporter) this.owner;
        AttributedString paragraph = (AttributedString) this.source;
        TextSpan spans = run;
        String[] pageStack = (String[]) this.styleHolder;
        String[] lastText = (String[]) this.lastTextHolder;
        String[] prevStyle = (String[]) this.prevStyleHolder;
        // Uses only the part of the paragraph this run covers, given by its start and length.
        AttributedString content = paragraph.subString(spans.start, spans.length);
        String styleType = (String) spans.attributes.get("para");
        int offset = spans.level;
        int index = spans.listIndex;
        StringBuilder sb = content.text;
        String text = sb.toString();
        // When the exporter is not plain, every run is written as "normal" whatever its "para"
        // attribute says.
        if (!exporter.isPlain()) {
            styleType = "normal";
        }

        // A run without a style is skipped entirely, and none of the shared state is updated.
        if (styleType == null) {
            return;
        }
        // Despite its name, this flag is true when the text is more than empty or a lone "\n".
        // Such blank text is also marked true for string exporters, and for exporters that are not
        // plain text when exportIgnoreEmptyLine is off.
        boolean isEmpty = !TextUtils.isEmpty(text) && !"\n".equals(text);
        if (!isEmpty && (exporter.isStringExporter() || (!exporter.isPlainText() && !ReadingSettings.getInstance().exportIgnoreEmptyLine))) {
            isEmpty = true;
        }
        // pre start
        exporter.onOrderedItem(styleType, offset, pageStack[0], index, this.levelHolder[0]);
        if (styleType.equals("heading")) {
            exporter.onIndent(offset);
        } else if (styleType.equals("quote")) {
            exporter.onImage(pageStack[0]);
        } else if (styleType.equals("codeblock")) {
            exporter.onMedia(pageStack[0]);
        } else if (styleType.equals("commentblock")) {
            exporter.onEnd();
        } else if (styleType.equals("list")) {
            exporter.startList(offset, pageStack[0]);
        } else if (styleType.equals("orderedlist")) {
            exporter.startOrderedList(offset, index, pageStack[0]);
        } else if (styleType.equals("normal")) {
            boolean hasRun = false;
            if (sb.length() > 0 && content.hasImage()) {
                hasRun = true;
            }

            boolean isVirtualImage = false;
            // The paragraph counts as a single image when its first image span covers all but the
            // trailing newline: text "abcd\n" has length 5, so a span of length 4 qualifies.
            if (hasRun && text.endsWith("\n")) {
                TextSpan firstSpan = content.firstImageSpan();
                isVirtualImage = firstSpan != null && firstSpan.length == sb.length() - 1;
            }

            boolean isTable = false;
            Iterator it = content.spans.iterator();

            // Any span whose "table" attribute is "1" marks the paragraph as a table; the scan
            // stops at the first match.
            while (it.hasNext()) {
                TextSpan next = (TextSpan) it.next();
                String value = (String) next.attributes.get("table");
                if (value != null && "1".equals(value)) {
                    isTable = true;
                    break;
                }
            }

            if (isEmpty) {
                exporter.onLink(text, isVirtualImage, hasRun, isTable);
            }
        } else if (styleType.equals("sep")) {
            exporter.onBreak();
        }

        AtomicBoolean boldVisible = new AtomicBoolean(false);
        AtomicBoolean bodyVisible = new AtomicBoolean(false);
        // Comment blocks use InlineSpanHandler, separators write no inline content, and every
        // other style goes through BlockNodeHandler.
        if ("commentblock".equals(styleType)) {
            InlineSpanHandler blockNodeHandler = new InlineSpanHandler(exporter, content, text, boldVisible, styleType, offset);
            content.visitRuns(blockNodeHandler);
        } else if (!"sep".equals(styleType)) {
            AtomicReference paraItem = new AtomicReference<>("");
            BlockNodeHandler boldTracker = new BlockNodeHandler(exporter, bodyVisible, styleType, paraItem, content, text, boldVisible, offset, isEmpty);
            // When visitRuns returns false and the paragraph is flagged non-empty, a blank span
            // with every flag false is written in its place.
            if (!content.visitRuns(boldTracker)) {
                if (isEmpty) {
                    exporter.writeSpan("", styleType, false, false, false, false, false, false, false);
                }
            }
        }

        // post operations
        if (styleType.equals("heading")) {
            exporter.onQuoteStart(offset);
        } else if (styleType.equals("quote")) {
            boolean llEmpty = sb.length() == 0;
            boolean endsWithNewline = "\n".equals(text);
            exporter.onCodeBlock(llEmpty || endsWithNewline);
        } else if (styleType.equals("codeblock")) {
            boolean llEmpty = sb.length() == 0;
            boolean endsWithNewline = "\n".equals(text);
            exporter.onListEnd(llEmpty || endsWithNewline);
        } else if (styleType.equals("commentblock")) {
            exporter.onTableStart();
        } else if (styleType.equals("list")) {
            exporter.onQuoteEnd(offset);
        } else if (styleType.equals("orderedlist")) {
            exporter.onRange(offset, index);
        } else if (styleType.equals("normal")) {
            if (sb.length() > 0 && content.hasImage() && text.endsWith("\n")) {
                TextSpan lastSpan = content.firstImageSpan();
                if (lastSpan != null) {
                    boolean lastImages = lastSpan.length == sb.length() - 1;
                }
            }
            exporter.onHeaderStart(text);
        }

        // The shared holders are updated only after startBlock, so the previous style becomes
        // prevStyle and this run's style, text and level carry into the next emit.
        exporter.startBlock(text, styleType);
        prevStyle[0] = pageStack[0];
        pageStack[0] = styleType;
        lastText[0] = text;
        this.levelHolder[0] = offset;
    }

    /**
     * Stores the exporter, paragraph and four one-element holders; emit reads and writes index 0
     * of each holder.
     */
    public ParagraphHandler(Exporter exporter, AttributedString paragraph, String[] styleVar, int[] levelVar, String[] lastTextVar, String[] prevStyleVar) {
        this.owner = exporter;
        this.source = paragraph;
        this.styleHolder = styleVar;
        this.levelHolder = levelVar;
        this.lastTextHolder = lastTextVar;
        this.prevStyleHolder = prevStyleVar;
    }
}

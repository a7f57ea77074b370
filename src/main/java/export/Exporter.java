/*
 * Base class for exporters driven by render. render parses Markdown source, walks its blocks with
 * a ParagraphHandler that calls back the writer hooks declared here, then saves. Subclasses
 * produce output by implementing the abstract writers and overriding whichever empty hooks they
 * need. begin gates the whole pass, and save runs only after every block has been visited. Once
 * rendering finishes, the exporter removes itself from the pending set of the RenderRegistry that
 * owner points to.
 */
package export;

import android.graphics.Typeface;

import co.renbevio.android.wm_Application;

import java.lang.ref.WeakReference;

import app.sync.DisplayUtils;
import app.sync.ParagraphHandler;
import app.sync.ReadingSettings;
import app.sync.AccountManager;

import app.document.DocumentParser;
import markdown.AttributedString;
import markdown.RichTextFormatter;
import markdown.TextSpan;

import pro.renbevio.android.R;

public abstract class Exporter {

    public String fileName = null;
    public FileSavedListener listener = null;

    /**
     * fileName and listener are stored first so that save and getFileName can read them later in
     * the pass.
     */
    public final void render(String source, String fileName, FileSavedListener listener) {
        this.fileName = fileName;
        this.listener = listener;

        AttributedString as = ((RichTextFormatter) DocumentParser.getInstance().parser).parseDocument(source);

        // When begin returns false, neither the blocks nor save run, yet the registry removal
        // below still happens.
        if (begin()) {
            // Single-element arrays act as mutable holders that ParagraphHandler can update while
            // it walks the blocks.
            final String[] sortSpans = {""};
            final int[] listIndex = {0};
            final String[] lastFormat = {""};
            final String[] lastText = {""};
            as.visitBlocks(new ParagraphHandler(this, as, sortSpans, listIndex, lastFormat, lastText));

            save();
        }

        // a finished exporter no longer needs to be kept alive by its registry
        if (isTracked() && owner != null && owner.get() != null) {
            // Reached only when owner is set and its registry has not been collected; isTracked is
            // true unless a subclass overrides it.
            owner.get().pending.remove(this);
        }

    }
    /**
     * Called by InlineSpanHandler for inline text; it does nothing unless overridden.
     */
    public void renderText(String text, String suffix, boolean isBold, boolean isItalic, boolean isUrl, boolean isCode, boolean isComment, boolean isDelete, boolean isMarked, boolean afterImage) {

    }

    public void startBlock(String header, String format) {
    }

    public void startHeading(int columns, boolean headerRow, boolean headerColumn) {
    }

    public abstract void writeTableCell(int row, int column, boolean headerRow, boolean headerColumn);

    public abstract void startOrderedList(int indent, int number, String listType);

    public abstract void startList(int indent, String listType);

    public void startRow() {
    }

    public void onEmptyCell() {
    }

    public void newLine() {
    }

    public abstract void endTableCell(int row, int column, int columns, boolean headerRow, boolean headerColumn);

    public abstract void endRow(boolean last);

    public abstract void endTable(int row, int rows, int columns, boolean headerRow);

    public abstract void writeTableHeader(int row, int columns, boolean headerRow);

    public abstract void writeLink(String text, String url, String title);

    /**
     * Called by BlockNodeHandler for each plain text span of a block.
     */
    public abstract void writeSpan(String text, String blockFormat, boolean isBold, boolean isItalic, boolean isUrl, boolean isCode, boolean isComment, boolean isDelete, boolean isMarked);

    public void writeImage(String key, String originalName, boolean lineStart, boolean paragraphEnd, boolean afterImage, String blockFormat, int depth, String size) {
    }

    public abstract boolean begin();

    public abstract void save();

    public void onCodeBlock(boolean isFenced) {
    }

    public void onQuoteStart(int depth) {
    }

    public void onIndent(int depth) {
    }

    public void onQuoteEnd(int depth) {
    }

    public void onOrderedItem(String digit, int index, String indent, int depth, int nestLevel) {
    }

    public void onListEnd(boolean ordered) {
    }

    public void onTableStart() {
    }

    public void onTableEnd() {
    }

    public void onHeaderStart(String tag) {
    }

    public void onMedia(String content) {
    }

    public void onLink(String href, boolean space, boolean isText, boolean isImport) {
    }

    public void onImage(String s) {
    }

    public void onBreak() {
    }

    public void onEnd() {
    }

    public void onRange(int start, int end) {
    }

    /**
     * Held weakly so that the exporter does not keep its registry alive; RenderTask sets it before
     * render.
     */
    public WeakReference<RenderRegistry> owner = null;

    public boolean isPlain() {
        // True for every exporter except MarkdownPlainExporter, whose blocks are all read as
        // normal paragraphs.
        return !(this instanceof MarkdownPlainExporter);
    }

    public boolean isPlainText() {
        // MarkdownExporter overrides this to return true as well.
        return this instanceof DocxWriter;
    }

    public boolean isStringExporter() {
        return this instanceof MarkdownStringExporter;
    }

    public boolean isTracked() {
        return true;
    }
        public final String getFileName() {
        // Never returns null; an unset name becomes the empty string.
        return fileName != null ? fileName : "";
    }
    public static String getFooter() {
        // Unsubscribed accounts always get the trial footer string. Subscribed ones get the custom
        // footer, or the empty string when none is set.
        if (!AccountManager.getInstance().isSubscribed()) {
            return wm_Application.getResourceString(R.string.renbevio_footer_trial);
        }

        final String custom = ReadingSettings.getInstance().customFooter;
        return custom != null ? custom : "";
    }

    // shortens the footer with a trailing ellipsis until it fits into widthPx
    public static String truncateToWidth(Typeface bodyFont, int bodyPx, int widthPx) {
        final String original = getFooter();
        String current = original;

        AttributedString as = new AttributedString(current);
        // One span over the whole text carries bodyFont and bodyPx, so measureWidth sees the
        // footer in the body font. The same span object is reused for each shorter candidate.
        TextSpan span = new TextSpan(0, 0, bodyFont, false, false, false, false, bodyPx, false);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);

        int truncateAt = current.length();
        // Each pass drops one more character from the original and appends an ellipsis. Example: a
        // 20-character footer that fits only after losing 6 characters returns its first 14
        // characters plus the ellipsis. If nothing fits, the loop stops at truncateAt 0 and
        // returns the ellipsis alone.
        while (DisplayUtils.measureWidth(as.getSpannable(true)) > widthPx
               && truncateAt > 0) {
            truncateAt--;
            current = original.substring(0, truncateAt) + "…";
            as = new AttributedString(current);
            span.start = 0;
            span.length = as.text.length();
            as.addSpan(span);
        }

        // Rebuilds the same candidate from truncateAt; an empty footer comes back as the empty
        // string.
        if (truncateAt < original.length()) {
            current = original.substring(0, truncateAt) + "…";
        } else {
            current = original;
        }
        return current;
    }}

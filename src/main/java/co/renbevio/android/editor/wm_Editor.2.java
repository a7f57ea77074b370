package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import androidx.core.content.FileProvider;

import app.editor.ui.EditableText;
import app.editor.ui.EditorHost;
import app.editor.ui.EditorListener;
import app.editor.ui.EditorTask;
import app.editor.ui.TextRange;
import app.editor.ui.ToggleItem;
import app.editor.ui.UndoHistory;
import app.editor.ui.UndoNode;
import app.io.FileCopier;
import app.span.ChipSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan;
import app.span.NumberMarginSpan;
import app.span.TableDrawable;
import app.span.TextHolder;
import app.sheet.Sheet;
import app.sheet.TableDocument;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.sync.StringConstants;
import app.sync.TaggedText;

import co.renbevio.android.wm_Application;

import export.MarkdownStringExporter;
import export.SizedHtmlRenderer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import markdown.ImageRef;
import markdown.LinkBlock;
import markdown.TableBlock;

import pro.renbevio.android.R;

/**
 * Editor view that keeps the document in EditableText content and styles blocks with
 * NumberMarginSpan markers, whose text suffix (such as "orderedlist" or "heading") names the block
 * kind.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText
        implements
            EditorHost {

    public boolean hasPendingUpdate;
    public boolean hasPendingFocus;
    public boolean hasPendingLayout;
    public boolean inspecting;
    public WeakReference listenerRef;
    public int lastCursor;
    public TableDocument markdownDocument;
    public StringBuilder cellText;
    public Sheet sheet = null;
    public final ArrayList blocks = new ArrayList<>();
    public final HashMap spanCache = new HashMap<>();
    public final ArrayList spanList = new ArrayList<>();
    public final ArrayList dividerLines = new ArrayList<>();
    public TextPaint textPaint = null;
    public Paint cursorPaint2 = null;
    public Paint cursorPaint = null;
    public TextPaint quotePaint = null;
    public TextPaint codePaint = null;
    public int anchorStart = 0;
    public int anchorEnd = 0;
    public boolean readOnly = false;
    public boolean ignoreChanges = false;
    public boolean settingSelection = false;
    /**
     * Raised only around programmatic selection changes made while widening a selection, and
     * lowered right after each one.
     */
    public boolean isSelectingAll = false;
    public EditableText content = null;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public final EditorTask pendingRunnable = new EditorTask(this, 2);
    /**
     * Holds the undo steps that handleTouchSequence replays forward.
     */
    public final UndoHistory clipListener;
    public final ArrayList attachments;
    public String lastSearchQuery;
    public final HashSet blockTypes;
    public final Bitmap[] iconFrames;
    public boolean hasHeadingStyle;

    /**
     * Widens the current selection so it starts and ends on whole styled blocks. In this method a
     * range's end is added to its start, so it works as a length. For example, start 10 and end 6
     * cover characters 10 to 16.
     */
    public final void toggleBlock(boolean expandForward, boolean expandBackward) {

        int selStart = get_selection_start();
        int nextBoundary = get_selection_end();
        int selectionLength = nextBoundary - selStart;
        TextRange currentRange;

        // Leaves the selection alone when nothing is selected or it starts at or past the end of
        // the text.
        if (selStart >= this.content.length() || !this.hasSelection()) {
            return;
        }

        // When a multi-character selection ends with the newline of a list line, that newline is
        // dropped so the selection stops inside the list.
        if ((this.content.subSequence(selStart,nextBoundary)).toString().endsWith("\n") && selectionLength > 1) {

            NumberMarginSpan listSpan = this.findListSpanAt(lineStartOf(nextBoundary,this.content));
            if (listSpan != null) {
                String original = listSpan.text;
                if (original.endsWith("unorderlist") || original.endsWith("orderedlist")) {

                    this.isSelectingAll = true;
                    this.setSelectionSafe(selStart,--nextBoundary);
                    this.isSelectingAll = false;
                    // The selection is read back because the applied selection can differ from the
                    // requested one.
                    selStart = this.get_selection_start();
                    nextBoundary = this.get_selection_end();
                    selectionLength = nextBoundary - selStart;
                }
            }
        }

        currentRange = this.getRangeAt(selStart);
        if (currentRange != null) {
            NumberMarginSpan spanAtCursor = this.findListSpanAt(currentRange.start);
            if (spanAtCursor != null) {
                String spanType = spanAtCursor.text;
                if (spanType.endsWith("unorderlist")
                        || spanType.endsWith("orderedlist")
                        || spanType.endsWith("heading")
                        || spanType.endsWith("quote")
                        || spanType.endsWith("codeblock")
                        || spanType.endsWith("commentblock")) {

                    TextRange spanRange;
                    // Ordered lists use their own range lookup. Every other block kind takes the
                    // span's range.
                    if (spanType.endsWith("orderedlist")) {
                        spanRange = this.findOrderedListRange(currentRange.start);
                    } else {
                        spanRange = this.getSpanRangeAt(currentRange.start);
                    }

                    if (spanRange != null) {

                        boolean isBlockSel;
                        // When the block text ends in a newline, the selection counts as covering
                        // the block one character early. With start 10 and length 6, an end of 15
                        // is enough.
                        if ((this.content.subSequence(currentRange.start,currentRange.end + currentRange.start)).toString().endsWith("\n")) {

                            isBlockSel = nextBoundary >= currentRange.start + currentRange.end - 1;
                            if (expandForward && nextBoundary < this.content.length()) {

                                NumberMarginSpan spn2 = this.findListSpanAt(lineStartOf(nextBoundary,this.content));
                                // A selection that begins exactly where an unordered-list span
                                // ends takes the following newline only when the next line is also
                                // an unordered list.
                                if (spanType.endsWith("unorderlist") && selStart == spanRange.start + spanRange.end) {

                                    if (spn2 != null && spn2.text.endsWith("unorderlist") && this.content.charAt(nextBoundary) == '\n') {

                                        this.isSelectingAll = true;
                                        this.setSelectionSafe(selStart,++nextBoundary);
                                        this.isSelectingAll = false;
                                        selStart = this.get_selection_start();
                                        nextBoundary = this.get_selection_end();
                                        selectionLength = nextBoundary - selStart;
                                    }
                                }
                            }
                        } else {
                            isBlockSel = nextBoundary >= currentRange.start + currentRange.end;
                        }

                        // This applies only when the selection starts at the span's end and
                        // reaches the end of the block.
                        if (selStart == spanRange.start + spanRange.end && isBlockSel) {

                            if (expandBackward) {

                                this.isSelectingAll = true;
                                // Moves the start back to the block start and keeps the old length
                                // plus the span's length.
                                this.setSelectionSafe(currentRange.start,currentRange.start + selectionLength + spanRange.end);
                                this.isSelectingAll = false;
                                selStart = this.get_selection_start();
                                nextBoundary = this.get_selection_end();
                                selectionLength = nextBoundary - selStart;
                            }

                            if (expandForward && nextBoundary < this.content.length()) {

                                NumberMarginSpan spn2 = this.findListSpanAt(currentRange.start + currentRange.end);
                                if (spn2 != null) {

                                    String s3 = spn2.text;
                                    if (s3.endsWith("unorderlist")
                                            || s3.endsWith("heading")
                                            || s3.endsWith("quote")
                                            || s3.endsWith("codeblock")
                                            || s3.endsWith("commentblock")) {

                                        // newEnd is a length measured from selStart: the span
                                        // length, plus the selection length, plus one when a
                                        // newline follows the selection.
                                        int newEnd = getSpanRangeAt(currentRange.start).end + selectionLength
                                                + ((int) (this.content.charAt(nextBoundary) == '\n' ? 1 : 0));
                                        this.setSelectionSafe(selStart,selStart + newEnd);
                                        // If the start did not hold, the selection is put back to
                                        // its previous length.
                                        if (this.get_selection_start() != selStart) {

                                            this.isSelectingAll = true;
                                            this.setSelectionSafe(selStart,selStart + selectionLength);
                                            this.isSelectingAll = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The passed builder is used only when there is no cellText and no markdownDocument. cellText
     * always takes precedence, and a document alone means nothing is changed. When expand is true,
     * an empty target is left untouched.
     */
    public final void trimTrailingMarkers(boolean expand, boolean suffix, StringBuilder target) {

        if (cellText != null) {
            target = cellText;
        } else if (this.markdownDocument != null) {
            target = null;
        }

        if (target != null && (!expand || !TextUtils.isEmpty(target))) {

            // Each blank line holding a single space collapses to one newline. The search resumes
            // just past the newline that was kept.
            int pos = target.indexOf("\n \n");
            while (pos != -1) {
                target.replace(pos,3 + pos,"\n");
                pos = target.indexOf("\n \n",1 + pos);
            }

            // Strips an empty marker left on the last line. Each case deletes exactly the marker
            // and keeps the newline before it.
            if (DisplayUtils.endsWith("\n`` ",target)) {
                target.delete(target.length() - 3,target.length());
            } else if (DisplayUtils.endsWith("\n> ",target)) {
                target.delete(target.length() - 2,target.length());
            } else if (DisplayUtils.endsWith("\n%% ",target)) {
                target.delete(target.length() - 3,target.length());
            } else if (DisplayUtils.endsWith("\n- ",target)) {
                target.delete(target.length() - 2,target.length());
            } else if (DisplayUtils.endsWith("\n ",target)) {
                target.delete(target.length() - 1,target.length());
            }

            // With suffix, the text ends up ending in at least two newlines: "abc" becomes
            // "abc\n\n", and "abc\n" gains one more. Without suffix, one newline is added unless
            // two are already there.
            if (suffix) {
                if (DisplayUtils.endsWith("\n\n",target)) {
                    return;
                }
                if (DisplayUtils.endsWith("\n",target)) {
                    target.append("\n");
                    return;
                }
                target.append("\n\n");
            } else if (!DisplayUtils.endsWith("\n\n",target)) {
                target.append("\n");
            }
        }
    }

    /**
     * Flips the item's state and adds or removes its block style. Nothing happens in read-only
     * mode, or when the item is neither toggleable nor of a kind listed in blockTypes.
     */
    public final void toggleTask(ToggleItem item) {
        int trailingLen = item.length;
        int cursorPos = item.position;
        String key = item.key;

        // The state is flipped even when no range is found to reset.
        if (!this.readOnly && (item.toggleable || this.blockTypes.contains(key))) {

            boolean wasOn = item.active;
            item.active = !wasOn;
            if (!wasOn) {

                this.applyBlockStyle(cursorPos,trailingLen,key,true);
            } else {

                TextRange existingRange = this.getRangeAt(cursorPos);
                if (existingRange != null) {
                    this.resetListSpans(key,existingRange,trailingLen,true);
                }
            }
        }
    }

    /**
     * Replays redo steps from clipListener as one gesture. Nothing happens once the host behind
     * the history's weak reference is gone.
     */
    public final void handleTouchSequence() {

        UndoHistory stack = this.clipListener;
        EditorHost host = (EditorHost) stack.editorRef.get();
        if (host == null) {
            return;
        }

        do {

            // Steps of type 6 are replayed one after another by the loop condition. The loop ends
            // when a step of another type comes up, redo runs out, or applying fails.
            if (!stack.canRedo() || stack.head.next.type != 6) {

                if (!stack.canRedo()) {
                    return;
                }

                UndoNode parent = stack.head.next;
                UndoNode child = parent.next;
                int type = parent.type;
                long time = parent.time;
                if (!stack.applyEdit(host,false)) {
                    return;
                }

                // keep applying following steps of the same kind made within two seconds of each other
                while (true) {

                    // A step type of zero or less replays only that single step.
                    if (type <= 0 || child == null) {
                        return;
                    }
                    int sType = child.type;
                    if (sType != type || Math.abs(time - child.time) > 2000L) {

                        // A type 4 step is applied even when its type or time differ, and its type
                        // and time become the new reference for the steps after it. Any other
                        // mismatch ends the group. For example, with steps 3, 3 one second later,
                        // and 3 five seconds later, only the first two are replayed.
                        if (sType != 4) {
                            break;
                        }

                        UndoNode worker = stack.head.next;
                        if (worker == null) {
                            return;
                        }

                        child = worker.next;
                        type = worker.type;
                        time = worker.time;
                        if (!stack.applyEdit(host,false)) {
                            return;
                        }

                    } else {

                        UndoNode worker = stack.head.next;
                        if (worker == null) {
                            return;
                        }

                        child = worker.next;
                        time = worker.time;
                        type = worker.type;
                        if (!stack.applyEdit(host,false)) {
                            return;
                        }
                    }
                }

                return;
            }

        } while (stack.applyEdit(host,false));
    }

    /**
     * Copies the selection after first widening its start back to the whole block, so block
     * markers go along with it.
     */
    public final void copySelection() {
        boolean success;
        
        if (this.hasSelection()) {

            this.toggleBlock(false, true);
            ChipSpan imgSpan = this.getSelectedSpan();
            
            // A selected chip span is copied as an object: an image, a link or a table. Plain text
            // takes the other branch.
            if (imgSpan != null) {
                if (imgSpan instanceof ImageAttachmentSpan) {
                    ImageRef imgModel = ((ImageAttachmentSpan) imgSpan).model;
                    File originalFile = AttachmentCache.getInstance().getOriginal(imgModel.alt);
                    // The image is copied into the cache directory as "img_" plus its alt value.
                    // An existing copy is reused, and a copy failure is ignored, so the URI may
                    // point at a missing file.
                    File duplicate = FileHolder.getCacheDirectory();
                    String imgFileName = "img_" + imgModel.alt;
                    File imageFile = new File(duplicate, imgFileName);
                    
                    if (!imageFile.exists()) {
                        try {
                            FileCopier.copy(originalFile, imageFile);
                            imageFile.setLastModified(new Date().getTime());
                        } catch (IOException e) {}
                    }
                    
                    // The authority must match the FileProvider declared for the package name plus
                    // ".fileprovider". Otherwise getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(
                            wm_Application.instance,
                            wm_Application.instance.getPackageName() + ".fileprovider",
                            imageFile);
                    String mime = wm_Application.instance.getContentResolver().getType(uri);
                    
                    String[] mimeTypes = new String[2];
                    // Falls back to a generic image type when the resolver reports none.
                    mimeTypes[0] = mime == null ? "image/*" : mime;
                    mimeTypes[1] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    android.content.ClipDescription cd = new android.content.ClipDescription("image", mimeTypes);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    // Every clip carries its markdown source under this key, next to the formats
                    // that other apps read.
                    meta.putString("co.renbevio.original", imgModel.toMarkdown());
                    // EXTRA_IS_SENSITIVE exists only from Android 13 (API 33) on, so older
                    // versions skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        meta.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
                    }
                    cd.setExtras(meta);

                    String displayText = "[" + this.getResources().getString(R.string.flag_img) + "]";
                    android.content.ClipData.Item item = new android.content.ClipData.Item(displayText, null, uri);
                    
                    success = copyToClipboard(new ClipData(cd, item));
                    // Feedback is shown only while the listener is still reachable. A failed copy
                    // is flagged differently from a successful one.
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                } else if (imgSpan instanceof LabelSpan) {
                    LinkBlock linkModel = ((LabelSpan) imgSpan).model;
                    
                    // The anchor takes its href from the model's title, its title attribute from
                    // subtitle, and its text from url. A null field becomes an empty string. Only
                    // the title attribute and the text are HTML-encoded.
                    StringBuilder builder = new StringBuilder("<a href=\"");
                    String href = linkModel.title;
                    String hrefStr = StringConstants.DEFAULT_TEXT;
                    if (href == null) {
                        href = "";
                    }
                    builder.append(href);
                    
                    builder.append("\" title=\"");
                    String title = linkModel.subtitle;
                    if (title == null) {
                        title = "";
                    }
                    builder.append(TextUtils.htmlEncode(title));
                    
                    builder.append("\">");
                    String display = linkModel.url;
                    if (display == null) {
                        display = "";
                    }
                    builder.append(TextUtils.htmlEncode(display));
                    
                    builder.append("</a>");
                    String htmlFormat = builder.toString();
                    
                    String[] arr = new String[2];
                    arr[0] = "text/plain";
                    arr[1] = "text/html";
                    android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    meta.putString("co.renbevio.original", linkModel.toMarkdown());
                    cd.setExtras(meta);

                    // The plain-text form of a link is its url alone.
                    String url = linkModel.url;
                    if (url == null) {
                        url = "";
                    }
                    String clipboarded = url;
                    android.content.ClipData.Item item = new android.content.ClipData.Item(clipboarded, htmlFormat);
                    
                    success = copyToClipboard(new ClipData(cd, item));
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                } else if (imgSpan instanceof TableDrawable) {
                    TableBlock tableModel = ((TableDrawable) imgSpan).table;
                    String md = tableModel.rawText;
                    String mdStr = StringConstants.DEFAULT_TEXT;
                    if (md == null) {
                        md = "";
                    }
                    // The table's raw markdown is rendered once into both the plain-text and the
                    // HTML clip formats.
                    TableDocument mdDoc = new TableDocument(md);
                    TaggedText textFormat = new TaggedText();
                    TaggedText htmlFormat = new TaggedText();
                    mdDoc.renderToHtml(textFormat, htmlFormat, true);
                    
                    String[] arr = new String[2];
                    arr[0] = "text/plain";
                    arr[1] = "text/html";
                    android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                    
                    android.os.PersistableBundle meta = new android.os.PersistableBundle();
                    meta.putString("co.renbevio.original", tableModel.toMarkdown());
                    cd.setExtras(meta);

                    android.content.ClipData.Item item = new android.content.ClipData.Item(textFormat.text, htmlFormat.text);
                    success = copyToClipboard(new ClipData(cd, item));
                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        if (success) {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                        } else {
                            ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                        }
                    }
                    return;
                }
            } else {
                String selectedText = this.content.subSequence(get_selection_start(), this.get_selection_end()).toString();
                int rangeStart = this.getSelectionRange().start;
                NumberMarginSpan ml = this.findListSpanAt(rangeStart);
                String mlKey = ml.text;
                // Inside a code block, the block marker is put back in front of text copied from
                // the middle of it, so the copy keeps its code styling.
                if (mlKey.endsWith("codeblock")) {
                    if (!selectedText.startsWith("`` ")) {
                        selectedText = "`` ".concat(selectedText);
                    }
                } else {
                    int start = this.get_selection_start();
                    // When the first selected character is inside an inline code span, the opening
                    // backtick is restored.
                    ArrayList wrappers = DisplayUtils.getSpans(this.content, start, start + 1, TextHolder.class);
                    String marker = !wrappers.isEmpty() ? ((TextHolder) wrappers.get(0)).value : null;
                    if ("`".equals(marker) && !selectedText.startsWith("`")) {
                        selectedText = "`".concat(selectedText);
                    }
                }
                
                // Both formats are rendered from the markdown after any marker has been restored.
                String htmlText = new SizedHtmlRenderer().renderToString(selectedText);
                String plainText = new MarkdownStringExporter().toPlainText(selectedText);
                
                String[] arr = new String[2];
                arr[0] = "text/plain";
                arr[1] = "text/html";
                android.content.ClipDescription cd = new android.content.ClipDescription("html", arr);
                
                android.os.PersistableBundle meta = new android.os.PersistableBundle();
                meta.putString("co.renbevio.original", selectedText);
                cd.setExtras(meta);

                android.content.ClipData.Item item = new android.content.ClipData.Item(plainText, htmlText);
                
                success = copyToClipboard(new ClipData(cd, item));
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    if (success) {
                        ((EditorListener) this.listenerRef.get()).setFlag(R.string.copied, false);
                    } else {
                        ((EditorListener) this.listenerRef.get()).setFlag(R.string.copy_failed, true);
                    }
                }
            }
        }
    }

}

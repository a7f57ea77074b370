/*
 * Builds an HTML document in a StringBuilder as the Exporter calls back for each element. begin
 * must run first: it starts html with documentStart and an empty list stack, and every later
 * callback appends to that buffer. listStack, inBlockquote and inCodeBlock record which lists,
 * quotes and code blocks are open, so onOrderedItem and save can close them in order. save closes
 * whatever is still open, appends documentEnd and passes the text to onHtmlComplete. Subclasses
 * change the output through small hooks that return tag strings, most of them plain tags or empty
 * here.
 */
package export;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import app.io.FileCopier;
import app.sync.AttachmentCache;
import app.sync.FileHolder;

public abstract class HtmlRenderer extends Exporter {

    /**
     * Null until begin runs, so a callback before begin throws NullPointerException; each begin
     * replaces it and drops earlier output.
     */
    public StringBuilder html = null;

    // Tags ("ul" or "ol") of the lists that are currently open
    public Stack listStack = null;
    /**
     * Set when onOrderedItem opens a blockquote and cleared at each place that closes one; every
     * closing site checks it first, so a blockquote is closed at most once. inCodeBlock works the
     * same way for code blocks.
     */
    public boolean inBlockquote = false;
    public boolean inCodeBlock = false;
    /**
     * Holds the cache copies made by cacheImage. finish in WebViewHtmlRenderer deletes them
     * and clears the list.
     */
    public final ArrayList tempFiles = new ArrayList();

    public String documentStart() {
        return "<html><head><meta charset=\"UTF-8\"></head><body>";
    }

    public String openOrderedItem(int i) {
        return "<li>";
    }

    public String closeOrderedItem() {
        return "</li>";
    }

    public String openListItem() {
        return "<li>";
    }

    public String closeListItem() {
        return "</li>";
    }

    public String listClassAttr(int i) {
        return "";
    }

    public String headingStart(int i) {
        return String.format(Locale.ROOT, "<h%d>", Integer.valueOf(i));
    }

    public String headingEnd(int i) {
        return String.format(Locale.ROOT, "</h%d>", Integer.valueOf(i));
    }

    public String horizontalRule() {
        return "<hr/>";
    }

    public String imageParagraphClass() {
        return "";
    }

    public String paragraphClassFor(boolean isLastNote, boolean isFirstNote) {
        return "";
    }

    public String openParagraph(String text) {
        return "<p>";
    }

    /**
     * Escapes url, text and title with htmlEncode, treating null as empty, and adds a title
     * attribute only for a non-empty title; e.g. text a<b with url x?a=1&b=2 gives <a
     * href="x?a=1&amp;b=2">a&lt;b</a>.
     */
    public String linkHtml(String text, String url, String title) {
        if (!TextUtils.isEmpty(title)) {
            String href = TextUtils.htmlEncode(url == null ? "" : url);
            String encodedTitle = TextUtils.htmlEncode(title == null ? "" : title);
            String encodedText = TextUtils.htmlEncode(text == null ? "" : text);
            return "<a href=\"" + href + "\" title=\"" + encodedTitle + "\">" + encodedText + "</a>";
        }
        return "<a href=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\">"
                + TextUtils.htmlEncode(text == null ? "" : text) + "</a>";
    }

    public String tableHeaderStart() {
        return "<th>";
    }

    public String tableHeaderEnd() {
        return "</th>";
    }

    public String tableDataStart() {
        return "<td>";
    }

    public String tableDataEnd() {
        return "</td>";
    }

    /**
     * Used by writeImage: prefix and suffix wrap the img tag, while imageStyle and imageAttributes
     * fill it; i and i2 receive the width and height after EXIF rotation. With empty defaults the
     * tag is a bare img with only src.
     */
    public String imagePrefix(String str, boolean z, boolean z2, boolean z3, int i, int i2) {
        return "";
    }

    public String imageSuffix(String str, boolean z, boolean z2, boolean z3, int i, int i2) {
        return "";
    }

    public String imageAttributes(String str) {
        return "";
    }

    public String imageStyle(String str, int i, int i2, int i3, boolean z, boolean z2) {
        return "";
    }

    public String documentEnd() {
        return "</body></html>";
    }

    /**
     * False here; a subclass returning true makes onEnd open a commentblock paragraph,
     * onTableStart close the open paragraph and writeSpan keep comment spans.
     */
    public boolean isRichMode() {
        return false;
    }

    /**
     * writeImage writes nothing when this returns null or a file that does not exist.
     */
    public File resolveImageFile(String name) {
        return AttachmentCache.getInstance().getOriginal(name);
    }

    public HtmlRenderer() {
    }

    @Override // export.Exporter
    public final boolean begin() {
        // Discards earlier output and list state so the renderer can run again; inBlockquote and
        // inCodeBlock are not reset here, but save clears both.
        this.html = new StringBuilder(documentStart());
        this.listStack = new Stack();
        return true;
    }

    @Override // export.Exporter
    public final void save() {
        // With -1 the loop in closeListsTo runs until the stack is empty; lists close before the
        // blockquote and code block, and all of them before documentEnd.
        closeListsTo(-1);
        if (this.inBlockquote) {
            this.inBlockquote = false;
            this.html.append("</blockquote>");
        }
        if (this.inCodeBlock) {
            this.inCodeBlock = false;
            this.html.append(closeCodeBlock());
        }
        this.html.append(documentEnd());
        onHtmlComplete(this.html.toString());
    }

    public void onHtmlComplete(String htmlStr) {
    }

    @Override // export.Exporter
    public final void onEnd() {
        if (isRichMode()) {
            this.html.append("<p class=\"commentblock\">");
        }
    }

    @Override // export.Exporter
    public final void onMedia(String text) {
        this.html.append("<p>");
    }

    @Override // export.Exporter
    public void onHeaderStart(String name) {
        this.html.append("</p>");
    }

    @Override // export.Exporter
    public final void startList(int depth, String header) {
        this.html.append(openListItem());
    }

    // Removes a trailing "<p class="underline">" opener (21 characters)
    public final void prepareImageParagraph() {
        // The 21 deleted characters are exactly the literal tested here, so only that opener is
        // removed; a buffer ending in anything else is left as is.
        String h = this.html.toString();
        if (h.endsWith("<p class=\"underline\">")) {
            this.html.delete(h.length() - 21, h.length());
        }
    }

    @Override // export.Exporter
    public final void startOrderedList(int depth, int count, String header) {
        this.html.append(openOrderedItem(count));
    }

    @Override // export.Exporter
    public final void onImage(String title) {
        this.html.append(openParagraph(title));
    }

    @Override // export.Exporter
    public final void onBreak() {
        this.html.append(horizontalRule());
    }

    @Override // export.Exporter
    public void onLink(String content, boolean isImage, boolean isLastNote, boolean isFirstNote) {
        // Both branches emit a paragraph with a class attribute and differ only in which hook
        // supplies it; with the empty defaults the result is <p class="">.
        if (isImage) {
            this.html.append("<p class=\"").append(imageParagraphClass()).append("\">");
        } else {
            this.html.append("<p class=\"").append(paragraphClassFor(isLastNote, isFirstNote)).append("\">");
        }
    }

    @Override // export.Exporter
    public final void startHeading(int depth, boolean isFirstTag, boolean isNoIndent) {
        this.html.append("<table>");
    }

    @Override // export.Exporter
    public final void writeImage(String filename, String name, boolean noIndent, boolean isPreText, boolean isWatcher, String imgLink, int width, String description) {
        // Nothing is written when the attachment is missing, its size can't be read or the cache
        // copy fails.
        File url = resolveImageFile(filename);
        if (url == null || !url.exists()) {
            return;
        }
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // Decodes only the header, filling outWidth and outHeight without allocating pixels; if
        // decoding fails they are -1 and the size check below skips the image.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url.getAbsolutePath(), bmpFactoryOptions);
        int naturalWidth = bmpFactoryOptions.outWidth;
        int naturalHeight = bmpFactoryOptions.outHeight;
        try {
            ExifInterface exif = new ExifInterface(url);
            // Orientation defaults to 1, which keeps the sizes; e.g. a 4000x3000 photo tagged 6 is
            // passed on as width 3000, height 4000. An IOException while reading EXIF keeps the
            // decoded sizes.
            int orientation = exif.getAttributeInt("Orientation", 1);
            // Orientations 5 to 8 are rotated by 90 degrees, so width and height swap
            if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
                int tmp = naturalWidth;
                naturalWidth = naturalHeight;
                naturalHeight = tmp;
            }
        } catch (IOException e) {
        }
        if (naturalWidth > 0 && naturalHeight > 0) {
            String filename2 = cacheImage(url, filename);
            if (!TextUtils.isEmpty(filename2)) {
                this.html.append(imagePrefix(imgLink, noIndent, isPreText, isWatcher, naturalWidth, naturalHeight));
                this.html.append("<img ");
                String className = "";
                if (!TextUtils.isEmpty(className)) {
                    this.html.append("class=\"").append(className).append("\" ");
                }
                // Style and attributes are added only when their hooks return non-empty text, each
                // followed by a space, so src always comes last in the tag.
                String style = imageStyle(imgLink, width, naturalWidth, naturalHeight, noIndent, isPreText);
                if (!TextUtils.isEmpty(style)) {
                    this.html.append("style=\"").append(style).append("\" ");
                }
                String attrs = imageAttributes(description);
                if (!TextUtils.isEmpty(attrs)) {
                    this.html.append(attrs).append(" ");
                }
                this.html.append("src=\"").append(TextUtils.htmlEncode(filename2)).append("\"/>");
                this.html.append(imageSuffix(imgLink, noIndent, isPreText, isWatcher, naturalWidth, naturalHeight));
            }
        }
    }

    public String cacheImage(File url, String original) {
        // Copies the original into the cache directory under its own name; an existing copy is
        // reused without copying again, even if the original has changed since.
        File newImage = new File(FileHolder.getCacheDirectory(), original);
        if (!newImage.exists()) {
            try {
                FileCopier.copy(url, newImage);
                newImage.setLastModified(new Date().getTime());
            } catch (IOException ex) {
                newImage.delete();
                // An empty result makes writeImage skip the image, after the partial copy has been
                // deleted.
                return "";
            }
        }
        // Every successful call, including reuse of an existing copy, adds an entry, so an image
        // written twice is listed twice.
        this.tempFiles.add(newImage);
        return "file://" + newImage.getAbsolutePath();
    }

    @Override // export.Exporter
    public final void writeLink(String text, String url, String title) {
        this.html.append(linkHtml(text, url, title));
    }

    @Override // export.Exporter
    public final void writeSpan(String content, String style, boolean isBold, boolean isItalic, boolean isLink, boolean isCode, boolean isComment, boolean isStrike, boolean isMarked) {
        if (isComment && !isRichMode()) {
            return;
        }
        // An empty run or a lone newline becomes a non-breaking space, keeping the position
        // visible.
        if (TextUtils.isEmpty(content) || "\n".equals(content)) {
            this.html.append("&nbsp;");
            return;
        }
        // Wrappers nest from the outside in as strike, marked, bold, italic, link, code and close
        // in reverse order, so the tags stay nested; e.g. bold and italic "hi" gives
        // <b><i>hi</i></b>.
        String p1 = isStrike ? "<s>" : "";
        String p2 = isMarked ? "<span class=\"marked\">" : "";
        String s1 = isStrike ? "</s>" : "";
        String s2 = isMarked ? "</span>" : "";
        String p3 = isBold ? "<b>" : "";
        String p4 = isItalic ? "<i>" : "";
        String s3 = isBold ? "</b>" : "";
        String s4 = isItalic ? "</i>" : "";
        String p5 = isCode ? "<code>" : "";
        String s5 = isCode ? "</code>" : "";
        // Addresses without a scheme that contain "@" are treated as e-mail addresses
        String href = content;
        // Only the href gains mailto:, the shown text stays the raw content; content containing
        // :// is used unchanged even when it holds @.
        if (!content.contains("://") && content.contains("@")) {
            href = "mailto:" + content;
        }
        String p6 = isLink ? "<a href=\"" + TextUtils.htmlEncode(href) + "\">" : "";
        String s6 = isLink ? "</a>" : "";
        this.html.append(p1).append(p2).append(p3).append(p4);
        this.html.append(p6);
        this.html.append(p5);
        this.html.append(TextUtils.htmlEncode(content));
        this.html.append(s5);
        this.html.append(s6).append(s4).append(s3).append(s2);
        this.html.append(s1);
    }

    @Override // export.Exporter
    public final void startRow() {
    }

    @Override // export.Exporter
    public final void endRow(boolean isLastRow) {
        if (!isLastRow) {
            this.html.append("<br/>");
        }
    }

    @Override // export.Exporter
    public final void writeTableCell(int row, int col, boolean isHeader, boolean isFirstCol) {
        // A cell is a header when it is in row 0 with isHeader set, or in column 0 with isFirstCol
        // set; endTableCell uses the same test, so tags match. E.g. row 0, col 2 with isHeader
        // gives th, row 3, col 1 gives td.
        if ((isHeader && row == 0) || (isFirstCol && col == 0)) {
            this.html.append(tableHeaderStart());
        } else {
            this.html.append(tableDataStart());
        }
    }

    @Override // export.Exporter
    public final void writeTableHeader(int row, int col, boolean isFirstCell) {
        this.html.append("<tr>");
    }

    @Override // export.Exporter
    public final void endTable(int rows, int cols, int tables, boolean isLastRow) {
        this.html.append("</tr>");
    }

    @Override // export.Exporter
    public final void endTableCell(int row, int col, int totalCols, boolean isHeader, boolean isFirstCol) {
        if ((isHeader && row == 0) || (isFirstCol && col == 0)) {
            this.html.append(tableHeaderEnd());
        } else {
            this.html.append(tableDataEnd());
        }
    }

    @Override // export.Exporter
    public final void onTableStart() {
        if (isRichMode()) {
            this.html.append("</p>");
        }
    }

    @Override // export.Exporter
    public final void onTableEnd() {
        this.html.append("</table>");
    }

    /**
     * save and onOrderedItem both close code blocks through this hook, so overriding it together
     * with codeBlockStart keeps the tags paired.
     */
    public String closeCodeBlock() {
        return "</code></pre>";
    }

    public String codeBlockStart() {
        return "<pre><code>";
    }

    public String closeParagraphAfterBlock(boolean z) {
        return "</p>";
    }

    public String closeParagraph(boolean z) {
        return "</p>";
    }

    @Override // export.Exporter
    public final void onOrderedItem(String type, int level, String prevType, int count, int prevCount) {
        // Dispatches on type: "list" and "orderedlist" manage ul and ol nesting, "quote" and
        // "codeblock" open their block once for a run of same-type items, and any other type
        // closes all lists, quotes and code blocks. type is compared with prevType and level with
        // prevCount, so items must arrive in document order.
        boolean orderedItem = "list".equals(type);
        boolean numItem = "orderedlist".equals(type);
        if (!orderedItem && !numItem) {
            if ("quote".equals(type)) {
                // A quote closes all lists and any code block, and opens a blockquote only when
                // the previous item was not a quote, so consecutive quote items share one.
                closeListsTo(-1);
                if (this.inCodeBlock) {
                    this.inCodeBlock = false;
                    this.html.append(closeCodeBlock());
                }
                if (!"quote".equals(prevType)) {
                    this.inBlockquote = true;
                    this.html.append("<blockquote>");
                    return;
                }
                return;
            }
            if ("codeblock".equals(type)) {
                closeListsTo(-1);
                if (this.inBlockquote) {
                    this.inBlockquote = false;
                    this.html.append("</blockquote>");
                }
                if (!"codeblock".equals(prevType)) {
                    this.inCodeBlock = true;
                    this.html.append(codeBlockStart());
                    return;
                }
                return;
            }
            closeListsTo(-1);
            if (this.inBlockquote) {
                this.inBlockquote = false;
                this.html.append("</blockquote>");
            }
            if (this.inCodeBlock) {
                this.inCodeBlock = false;
                this.html.append(closeCodeBlock());
                return;
            }
            return;
        }
        if (this.inBlockquote) {
            this.inBlockquote = false;
            this.html.append("</blockquote>");
        }
        if (this.inCodeBlock) {
            this.inCodeBlock = false;
            this.html.append(closeCodeBlock());
        }
        boolean isSameList = !"list".equals(prevType) ? "orderedlist".equals(prevType) : true;
        if (!isSameList) {
            String str;
            if (orderedItem) {
                str = "<ul class=\"" + listClassAttr(level) + "\">";
            } else {
                // Ordered lists get an empty class and start at count, e.g. count 3 gives <ol
                // class="" start="3">; listClassAttr is used only for ul.
                String newTag = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", Integer.valueOf(count));
                str = newTag;
            }
            this.listStack.push(orderedItem ? "ul" : "ol");
            this.html.append(str);
            return;
        }
        // Switching between the two list types closes every open list, outer levels included,
        // before opening the new one.
        if (!type.equals(prevType)) {
            closeListsTo(-1);
            String str2;
            if (orderedItem) {
                str2 = "<ul class=\"" + listClassAttr(level) + "\">";
            } else {
                String newTag2 = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", Integer.valueOf(count));
                str2 = newTag2;
            }
            this.listStack.push(orderedItem ? "ul" : "ol");
            this.html.append(str2);
            return;
        }
        // Same type: a deeper level opens a nested list, a shallower one closes down to it, an
        // equal level adds nothing. E.g. prevCount 0 and level 1 push a second entry; a later
        // level 0 with prevCount 1 calls closeListsTo(0), emitting one closing tag and leaving one
        // list open.
        if (level > prevCount) {
            String str3;
            if (orderedItem) {
                str3 = "<ul class=\"" + listClassAttr(level) + "\">";
            } else {
                String newTag3 = String.format(Locale.ROOT, "<ol class=\"%s\" start=\"%d\">", "", Integer.valueOf(count));
                str3 = newTag3;
            }
            this.listStack.push(orderedItem ? "ul" : "ol");
            this.html.append(str3);
            return;
        }
        if (level < prevCount) {
            closeListsTo(level);
        }
    }

    // Closes open lists until at most listLevel + 1 remain
    public final void closeListsTo(int listLevel) {
        // E.g. a stack of ul, ol, ul with listLevel 0 pops ul then ol, appending </ul></ol> and
        // leaving one list open; any popped tag other than "ul" closes as ol.
        while (this.listStack.size() > listLevel + 1) {
            String s = (String) this.listStack.pop();
            if (s.equals("ul")) {
                this.html.append("</ul>");
            } else {
                this.html.append("</ol>");
            }
        }
    }

    @Override // export.Exporter
    public final void onListEnd(boolean z) {
        this.html.append(closeParagraph(z));
    }

    @Override // export.Exporter
    public final void onQuoteStart(int count) {
        // With the default hooks onIndent opens and onQuoteStart closes a heading of level count,
        // e.g. 2 gives <h2> and </h2>.
        this.html.append(headingEnd(count));
    }

    @Override // export.Exporter
    public final void onQuoteEnd(int count) {
        this.html.append(closeListItem());
    }

    @Override // export.Exporter
    public final void onIndent(int count) {
        this.html.append(headingStart(count));
    }

    @Override // export.Exporter
    public final void onRange(int start, int length) {
        this.html.append(closeOrderedItem());
    }

    @Override // export.Exporter
    public final void onCodeBlock(boolean z) {
        this.html.append(closeParagraphAfterBlock(z));
    }
}

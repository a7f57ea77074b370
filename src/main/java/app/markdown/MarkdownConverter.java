/*
 * Converts Markdown text into a single line-based string of inline markers that DocumentConverter
 * consumers receive through the parts list. parseDocument walks the normalized lines in order,
 * turning pipe tables into "![tbl:...]" JSON markers, fenced and indented code into lines prefixed
 * with "`` ", bullet lists into tab-indented items, and runs of blank lines into one. Each
 * remaining line goes through convertLine, which renders inline Markdown and rewrites images and
 * links into "![img:...]" and "![lnk:...]" markers. The bracket, parenthesis and link-target
 * parsers are shared by those rewrites, and convertImage downloads or reads image files into the
 * AttachmentCache. Indented-code state lives in the inCodeBlock field, so lines must be converted
 * in document order.
 */
package app.markdown;

import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import app.sync.AttachmentCache;
import app.sync.FileHolder;
import app.sync.BitmapUtils;
import app.sync.IntHolder;
import app.sync.ReadingSettings;
import app.sync.TaggedText;
import app.sync.DisplayUtils;

import markdown.MarkdownParser2;
import markdown.MarkdownUtils;

import app.sheet.TableDocument;

import app.fileio.DocumentConverter;

/**
 * Instances hold per-document state in inCodeBlock, so one instance should convert one document at
 * a time, line by line in order.
 */
public class MarkdownConverter extends DocumentConverter {

    /**
     * True while consecutive lines indented by four spaces are being emitted as code; set and
     * cleared by convertLine, and cleared by parseDocument when a line is skipped.
     */
    public boolean inCodeBlock;

    /**
     * Builds the output in one StringBuilder, joining emitted lines with a newline placed before
     * each new line, and adds the result to convertedParts as one string. Table, fence, blank-line
     * and list state is local to the call; inCodeBlock is not.
     */
    @Override
    public final void parseDocument(String markdown, ArrayList convertedParts) {
        // All line endings become "\n"; the -1 limit keeps trailing empty lines so blank-line
        // handling and prevLine see them.
        String[] split = markdown.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        StringBuilder builder = new StringBuilder();
        ArrayList<String> headers = new ArrayList<>();
        int currentIndent = -1;
        int listLevel = -1;
        int indentIncrement = -1;
        TableDocument tableDocument = null;
        boolean inFence = false;
        boolean lastLineEmpty = false;
        for (int i = 0; i < split.length; i++) {
            String curLine = split[i];
            String trimmedCurrent = trimSpaces(curLine);
            String nextLine = i < split.length - 1 ? split[i + 1] : "";
            String prevLine = i > 0 ? split[i - 1] : "";
            if (tableDocument == null) {
                // 开启表
                boolean isTable = false;
                int headerSize = 0;
                // A table starts only when a line with an unescaped pipe is directly followed by a
                // separator row; the header line's cell count fixes the column count.
                if (MarkdownUtils.containsUnescapedPipe(trimmedCurrent) && MarkdownUtils.isTableSeparator(nextLine)) {
                    ArrayList<String> headerCells = MarkdownUtils.splitTableRow(trimmedCurrent);
                    if (!headerCells.isEmpty()) {
                        headerSize = headerCells.size();
                        headers.clear();
                        headers.addAll(headerCells);
                        isTable = true;
                    }
                }
                if (isTable) {
                    tableDocument = new TableDocument("");
                    tableDocument.hasHeaderRow = true;
                    // The table starts with just the header row; body rows are added one by one as
                    // they are parsed.
                    tableDocument.resize(1, headerSize);
                    for (int col = 0; col < headerSize; col++) {
                        if (col < headers.size()) {
                            tableDocument.setCell(0, col, MarkdownParser2.renderPlain(headers.get(col), true));
                        } else {
                            tableDocument.setCell(0, col, "");
                        }
                    }
                    // 已创建新表
                }
                // headers is reused as the scratch cell list for every later row, so it is emptied
                // after each use.
                headers.clear();
                if (tableDocument != null) {
                    // The header line produces no text of its own; the separator on the next line
                    // is skipped by the table-continuation branch.
                    continue;
                }
            } else {
                // 继续之前的表
                if (MarkdownUtils.isTableSeparator(trimmedCurrent)) {
                    continue;
                }
                // tryParseTable is given headers as the list whose cells are read back below.
                // Surplus cells past columnCount are ignored, and missing ones are written as "".
                boolean isRow = MarkdownUtils.tryParseTable(trimmedCurrent, headers);
                if (isRow) {
                    tableDocument.ensureRows();
                    for (int col = 0; col < tableDocument.columnCount; col++) {
                        if (col < headers.size()) {
                            // Cells are written to the last row, rowCount - 1, after ensureRows.
                            tableDocument.setCell(tableDocument.rowCount - 1, col, MarkdownParser2.renderPlain(headers.get(col), true));
                        } else {
                            tableDocument.setCell(tableDocument.rowCount - 1, col, "");
                        }
                    }
                } else {
                    // 已结束之前的表
                    if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                        builder.append("\n");
                    }
                    builder.append("![tbl:").append(tableDocument.toJson()).append("]\n");
                    tableDocument = null;
                }
                headers.clear();
                // A non-row line closes the table and then falls through, so it is processed as
                // ordinary text.
                if (isRow) {
                    continue;
                }
            }
            // Fences are detected on the trimmed line, so indented fences count too. Any text
            // after the backticks, on opening or closing, is emitted as "%% " plus that text. For
            // example, "```java" gives "%% java".
            if (trimmedCurrent.startsWith("```")) {
                inFence = !inFence;
                if (trimmedCurrent.length() > 3) {
                    String codeText = trimmedCurrent.substring(3);
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append("%% ").append(codeText);
                }
                continue;
            }
            // Collapses blank runs: three blank lines in a row leave only the first.
            // Whitespace-only lines count as blank. isFlagSet lets a subclass change the test.
            if (TextUtils.isEmpty(trimSpaces(trimmedCurrent)) && isFlagSet(lastLineEmpty)) {
                lastLineEmpty = true;
                continue;
            }
            lastLineEmpty = TextUtils.isEmpty(trimSpaces(trimmedCurrent));
            // Skipped lines also end an indented code block, so a block never continues across a
            // skipped line.
            if (!shouldSkipLine(split.length, curLine)) {
                // Inline rendering is turned off inside fences so code text is kept as written.
                String parsedLine = convertLine(curLine, prevLine, !inFence);
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                if (!inFence) {
                    int length = parsedLine.length();
                    int indentEnd;
                    // Counts leading tabs and spaces, each as one column, to measure the item's
                    // indent.
                    for (indentEnd = 0; indentEnd < length && "\t ".contains(parsedLine.substring(indentEnd, indentEnd + 1)); indentEnd++) {
                    }
                    String itemText = indentEnd >= length ? "" : parsedLine.substring(indentEnd);
                    // A bullet item is re-emitted without its original indent but with one tab per
                    // nesting level.
                    if (itemText.startsWith("- ") || itemText.startsWith("+ ") || itemText.startsWith("* ") || itemText.startsWith("• ")) {
                        // The first bullet after a non-list line starts from currentIndent -1 and
                        // listLevel -1, so it lands on level 0. The first deeper item fixes
                        // indentIncrement. For example, items at indents 0 and 2 give levels 0 and
                        // 1 and an increment of 2.
                        if (indentEnd > currentIndent) {
                            listLevel++;
                            if (indentIncrement < 0 && listLevel > 0) {
                                indentIncrement = indentEnd - currentIndent;
                            }
                        } else if (indentEnd < currentIndent) {
                            // Outdenting drops as many levels as whole increments were removed.
                            // For example, with an increment of 2, going from indent 4 to 0 drops
                            // 2 levels. If no increment is known, or the step is smaller than it,
                            // one level is dropped.
                            int tabCount = (indentIncrement <= 0 || (currentIndent - indentEnd) / indentIncrement < 1) ? 1 : (currentIndent - indentEnd) / indentIncrement;
                            listLevel -= tabCount;
                        }
                        // Keeps the level from going negative when an item is outdented past the
                        // list's first indent.
                        if (listLevel < 0) {
                            listLevel = 0;
                        }
                        if (listLevel > 0) {
                            builder.append(String.join("", Collections.nCopies(listLevel, "\t")));
                        }
                        builder.append(itemText);
                        currentIndent = indentEnd;
                        continue;
                    }
                    builder.append(parsedLine);
                } else {
                    // Fenced lines carry the "`` " code prefix instead of list handling.
                    builder.append("`` ").append(parsedLine);
                }
                // Any non-bullet line, blank ones included, ends list tracking, so the next bullet
                // starts again at level 0. indentIncrement is kept.
                currentIndent = -1;
                listLevel = -1;
            } else {
                this.inCodeBlock = false;
            }
        }
        if (tableDocument != null) {
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                builder.append("\n");
            }
            builder.append("![tbl:").append(tableDocument.toJson()).append("]\n");
        }
        convertedParts.add(builder.toString());
    }

    /**
     * Hook for subclasses to drop a raw line, given the total line count. Here no line is ever
     * skipped.
     */
    public boolean shouldSkipLine(int lineCount, String line) {
        return false;
    }

    /**
     * Hook deciding whether the previous line counts as blank for collapsing; here the flag is
     * returned unchanged.
     */
    public boolean isFlagSet(boolean previousEmpty) {
        return previousEmpty;
    }

    /**
     * Returns one converted line. Indented code is returned early with the "`` " prefix. Otherwise
     * the line is rendered when applyInline is true, then scanned left to right; each step either
     * consumes a whole image, img tag or link construct, or copies one character.
     */
    public String convertLine(String line, String prevLine, boolean applyInline) {
        String markdown = line;
        // An indented code block starts only after a previous line that is exactly "", not merely
        // whitespace, or on the first line, where prevLine is "". Following four-space lines
        // continue the block while inCodeBlock stays true.
        if (markdown.startsWith("    ")) {
            if (this.inCodeBlock) {
                // The line is passed to DisplayUtils.removeLeading with a space and a count of 4
                // before being prefixed.
                return "`` " + DisplayUtils.removeLeading(markdown, ' ', 4);
            } else if ("".equals(prevLine)) {
                this.inCodeBlock = true;
                return "`` " + DisplayUtils.removeLeading(markdown, ' ', 4);
            }
        }
        // Any line that does not continue the block ends it, so a later indented line needs a new
        // empty line before it.
        this.inCodeBlock = false;
        if (applyInline) {
            // Markers are searched in the rendered text, not in the raw line.
            markdown = MarkdownParser2.renderPlain(markdown, true);
        }
        int length = markdown.length();
        StringBuilder stringBuilder = new StringBuilder();
        int pos = 0;
        while (pos < length) {
            int next = pos + 1;
            // 处理图片 ![]()
            image:
            {
                if (next < length && markdown.charAt(pos) == '!' && markdown.charAt(next) == '[') {
                    length = markdown.length();
                    if (next < length && markdown.charAt(pos) == '!' && markdown.charAt(next) == '[') {
                        // !开头
                        TaggedText text = new TaggedText();
                        IntHolder position = new IntHolder(next);
                        // The bracket search starts at next, the '[' after '!'. position ends just
                        // past the matching ']'.
                        if (parseBracketText(markdown, next, text, position)) {
                            int pos2 = position.value;
                            // Whitespace between ']' and '(' is allowed, so "![a] (b.png)" is
                            // still an image.
                            while (pos2 < length && isSpaceChar(markdown.charAt(pos2))) {
                                pos2++;
                            }
                            position.value = pos2;
                            if (pos2 < length && markdown.charAt(pos2) == '(') {
                                TaggedText text2 = new TaggedText();
                                if (parseParenText(markdown, position.value, text2, position)) {
                                    String imageSrc = trimWhitespace(text2.text);
                                    // A source that is empty or holds a double quote, apostrophe
                                    // or space (char codes 34, 39, 32), or starts with '<', is
                                    // re-parsed as a link target with an optional title, and only
                                    // its URL is kept.
                                    if (TextUtils.isEmpty(imageSrc) || imageSrc.indexOf(34) >= 0 || imageSrc.indexOf(39) >= 0 || imageSrc.indexOf(32) >= 0 || imageSrc.startsWith("<")) {
                                        TaggedText text3 = new TaggedText();
                                        TaggedText text4 = new TaggedText();
                                        if (!parseLinkTarget(text2.text, text3, text4)) {
                                            // Leaving the block with pos unchanged makes the '!'
                                            // be copied literally. The '[' is then tried as a link
                                            // on the next step.
                                            break image;
                                        }
                                        imageSrc = text3.text;
                                    }
                                    imageSrc = convertImage(imageSrc);
                                    // When conversion yields nothing, the whole image construct is
                                    // consumed and dropped from the output.
                                    stringBuilder.append(!TextUtils.isEmpty(imageSrc) ? "![img:" + imageSrc + "]" : "");
                                    pos = position.value;
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            //  <img 开头
            imgTag:
            {
                if (markdown.charAt(pos) == '<') {
                    length = markdown.length();
                    if (pos < length && markdown.charAt(pos) == '<') {
                        int pos3 = next;
                        while (pos3 < length && isSpaceChar(markdown.charAt(pos3))) {
                            pos3++;
                        }
                        // Comments, declarations, processing instructions and closing tags are not
                        // images, so the '<' falls through to be copied literally.
                        if (pos3 < length && (markdown.charAt(pos3) == '!' || markdown.charAt(pos3) == '?' || markdown.charAt(pos3) == '/')) {
                            break imgTag;
                        }
                        StringBuilder stringBuilder2 = new StringBuilder();
                        while (pos3 < length) {
                            char charAt = markdown.charAt(pos3);
                            // Tag names may contain ASCII letters, digits, ':' and '-'. Scanning
                            // stops at the first other character.
                            if ((charAt < 'A' || charAt > 'Z') && (charAt < 'a' || charAt > 'z') && (charAt < '0' || charAt > '9') && charAt != ':' && charAt != '-') {
                                break;
                            }
                            stringBuilder2.append(charAt);
                            pos3++;
                        }
                        if (stringBuilder2.length() != 0 && stringBuilder2.toString().equalsIgnoreCase("img")) {
                            String src = "";
                            // Reads attributes until '>' or "/>" closes the tag, or the line ends.
                            while (pos3 < length) {
                                while (pos3 < length && isSpaceChar(markdown.charAt(pos3))) {
                                    pos3++;
                                }
                                if (pos3 >= length) {
                                    break;
                                }
                                if (markdown.charAt(pos3) == '>') {
                                    pos3++;
                                    break;
                                }
                                if (markdown.charAt(pos3) == '/') {
                                    if (pos3 + 1 < length && markdown.charAt(pos3 + 1) == '>') {
                                        pos3 += 2;
                                        break;
                                    }
                                }
                                StringBuilder stringBuilder3 = new StringBuilder();
                                while (pos3 < length) {
                                    char charAt2 = markdown.charAt(pos3);
                                    if ((charAt2 < 'A' || charAt2 > 'Z') && (charAt2 < 'a' || charAt2 > 'z') && (charAt2 < '0' || charAt2 > '9') && charAt2 != ':' && charAt2 != '-' && charAt2 != '_') {
                                        break;
                                    }
                                    stringBuilder3.append(charAt2);
                                    pos3++;
                                }
                                // 跳过不能开始属性的字符
                                if (stringBuilder3.length() == 0 && markdown.charAt(pos3) != '=') {
                                    pos3++;
                                    continue;
                                }
                                String lowerCase = stringBuilder3.toString().toLowerCase();
                                while (pos3 < length && isSpaceChar(markdown.charAt(pos3))) {
                                    pos3++;
                                }
                                StringBuilder stringBuilder4 = new StringBuilder();
                                // An attribute without '=' gets an empty value.
                                if (pos3 < length && markdown.charAt(pos3) == '=') {
                                    pos3++;
                                    while (pos3 < length && isSpaceChar(markdown.charAt(pos3))) {
                                        pos3++;
                                    }
                                    if (pos3 >= length) {
                                        break;
                                    } else if (markdown.charAt(pos3) == '\"' || markdown.charAt(pos3) == '\'') {
                                        // A quoted value runs to the matching quote character. If
                                        // the quote is never closed, the value takes the rest of
                                        // the line.
                                        char charAt3 = markdown.charAt(pos3);
                                        pos3++;
                                        while (pos3 < length) {
                                            char charAt4 = markdown.charAt(pos3);
                                            if (charAt4 == charAt3) {
                                                pos3++;
                                                break;
                                            }
                                            stringBuilder4.append(charAt4);
                                            pos3++;
                                        }
                                    } else {
                                        // An unquoted value stops at whitespace, '>' or "/>".
                                        while (pos3 < length) {
                                            char charAt5 = markdown.charAt(pos3);
                                            if (isSpaceChar(charAt5) || charAt5 == '>') {
                                                break;
                                            }
                                            if (charAt5 == '/' && pos3 + 1 < length && markdown.charAt(pos3 + 1) == '>') {
                                                break;
                                            }
                                            stringBuilder4.append(charAt5);
                                            pos3++;
                                        }
                                    }
                                }
                                // The first non-empty src value is used; an empty src="" does not
                                // block a later one.
                                if (lowerCase.equals("src") && TextUtils.isEmpty(src)) {
                                    src = stringBuilder4.toString();
                                }
                            }
                            // Without a usable src, pos is not advanced, so the tag is copied
                            // literally one character at a time.
                            if (!TextUtils.isEmpty(src)) {
                                if (src.length() >= 2) {
                                    // A source wrapped in angle brackets, such as "<a.png>", loses
                                    // them before conversion.
                                    if (src.charAt(0) == '<' && src.charAt(src.length() - 1) == '>') {
                                        src = src.substring(1, src.length() - 1);
                                    }
                                }
                                src = convertImage(src);
                                stringBuilder.append(!TextUtils.isEmpty(src) ? "![img:" + src + "]" : "");
                                pos = pos3;
                                continue;
                            }
                        }
                    }
                }
            }
            // 处理链接
            if (markdown.charAt(pos) == '[') {
                length = markdown.length();
                IntHolder holder7 = new IntHolder(pos);
                if (pos < length && markdown.charAt(pos) == '[') {
                    TaggedText text = new TaggedText();
                    if (parseBracketText(markdown, holder7.value, text, holder7)) {
                        int posOfRightSquareBracket = holder7.value;
                        while (posOfRightSquareBracket < length && isSpaceChar(markdown.charAt(posOfRightSquareBracket))) {
                            posOfRightSquareBracket++;
                        }
                        holder7.value = posOfRightSquareBracket;
                        if (posOfRightSquareBracket < length && markdown.charAt(posOfRightSquareBracket) == '(') {
                            TaggedText text5 = new TaggedText();
                            if (parseParenText(markdown, holder7.value, text5, holder7)) {
                                TaggedText urlText = new TaggedText();
                                TaggedText titleText = new TaggedText();
                                if (parseLinkTarget(text5.text, urlText, titleText)) {
                                    String link;
                                    StringBuilder stringBuilder5 = new StringBuilder("![");
                                    if (text.text != null) {
                                        link = text.text;
                                    } else {
                                        link = "";
                                    }
                                    stringBuilder5.append("lnk:" + DisplayUtils.escape(link) + "?");
                                    if (urlText.text != null) {
                                        link = urlText.text;
                                    } else {
                                        link = "";
                                    }
                                    stringBuilder5.append(DisplayUtils.escape(link) + "?");
                                    if (titleText.text != null) {
                                        link = titleText.text;
                                    } else {
                                        link = "";
                                    }
                                    stringBuilder5.append(DisplayUtils.escape(link) + "]");
                                    link = stringBuilder5.toString();
                                    pos = holder7.value;
                                    stringBuilder.append(link);
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // Fallback: copy one character and move on.
            stringBuilder.append(markdown.charAt(pos));
            pos = next;
        }
        return stringBuilder.toString();
    }


    /**
     * Returns "" for null. Trims every character at or below U+0020 from both ends, so control
     * characters go as well as spaces.
     */
    public static String trimWhitespace(String str) {
        if (str == null) return "";
        int len = str.length();
        int st = 0;
        int end = len - 1;

        while (st <= end && isSpaceChar(str.charAt(st))) {
            st++;
        }
        while (end >= st && isSpaceChar(str.charAt(end))) {
            end--;
        }
        return (st > end) ? "" : str.substring(st, end + 1);
    }

    /**
     * Treats every char code up to and including the space character as blank, tabs and newlines
     * included.
     */
    public static boolean isSpaceChar(char ch) {
        return ch <= ' ';
    }

    public static String convertImage(String src) {
        // The source is first passed through DisplayUtils.stripPrefix and stripSuffix with a
        // double quote.
        src = DisplayUtils.stripSuffix(DisplayUtils.stripPrefix(src, "\""), "\"");
        StringBuilder sb = new StringBuilder();

        if ((src.startsWith("https://") || src.startsWith("http://"))) {
            File tempFile = FileHolder.createTempFile();
            // A failed download ends conversion with "".
            if (!DisplayUtils.download(tempFile, src)) {
                return "";
            }

            // The download's content decides the extension. With no detected format, no marker is
            // produced and the temp file is removed below.
            String imageFormat = BitmapUtils.detectImageFormat(tempFile);
            if (!TextUtils.isEmpty(imageFormat)) {
                File imageFile = new File(tempFile.getAbsolutePath() + "." + imageFormat);
                // The extension is added by renaming; if the rename fails, nothing is cached.
                if (tempFile.renameTo(imageFile)) {
                    IntHolder width = new IntHolder();
                    IntHolder height = new IntHolder();
                    TaggedText format = new TaggedText();
                    // storeFile fills width, height and format through the holders, which the
                    // marker then uses.
                    String cache = AttachmentCache.getInstance().storeFile(imageFile, false, width, height, format);
                    if (!TextUtils.isEmpty(cache)) {
                        sb.append("![img:").append(cache).append("?");
                        sb.append(format.text).append("?");
                        sb.append(width.value).append("x").append(height.value).append("?");
                        sb.append(ReadingSettings.getInstance().getImageSize()).append("]");
                    }
                    // The renamed download is deleted after caching.
                    imageFile.delete();
                }
            }
            // Cleans up the unrenamed temp file when detection or renaming did not happen.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } else if (src.startsWith("file:///")) {
            // URI.create throws IllegalArgumentException for malformed text, such as an unescaped
            // space, and the File(URI) constructor throws for URIs it cannot map to a path.
            File file = new File(URI.create(src));
            if (file.exists()) {
                IntHolder width = new IntHolder();
                IntHolder height = new IntHolder();
                TaggedText format = new TaggedText();
                // Local files are cached in place and, unlike downloads, never deleted here.
                String cache = AttachmentCache.getInstance().storeFile(file, false, width, height, format);
                if (!TextUtils.isEmpty(cache)) {
                    sb.append("![img:").append(cache).append("?");
                    sb.append(format.text).append("?");
                    sb.append(width.value).append("x").append(height.value).append("?");
                    sb.append(ReadingSettings.getInstance().getImageSize()).append("]");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Splits a link target into URL (out1) and optional title (out2), handling backslash escapes,
     * and returns true only when the URL is non-empty. For example, <a b> "T" gives "a b" and "T",
     * and x(1) 'T' gives "x(1)" and "T".
     */
    public static boolean parseLinkTarget(String str, TaggedText out1, TaggedText out2) {
        out1.text = "";
        out2.text = "";

        str = trimWhitespace(str);
        if (TextUtils.isEmpty(str)) return false;

        StringBuilder url = new StringBuilder();
        StringBuilder title = new StringBuilder();
        int len = str.length();
        int pos = 0;

        char firstChar = str.charAt(0);
        // An angle-bracketed URL may contain spaces and runs to the first unescaped '>'. If there
        // is none, the rest of the string becomes the URL.
        if (firstChar == '<') {
            boolean escaped = false;
            pos = 1;

            while (pos < len) {
                char c = str.charAt(pos++);

                if (escaped) {
                    url.append(c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '>') {
                    break;
                } else {
                    url.append(c);
                }
            }
        } else {
            // A bare URL keeps balanced parentheses and stops at an unmatched ')', or at a quote
            // or whitespace outside parentheses.
            boolean escaped = false;
            int depth = 0;

            while (pos < len) {
                char c = str.charAt(pos++);

                if (escaped) {
                    url.append(c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '(') {
                    depth++;
                    url.append(c);
                } else if (c == ')') {
                    if (depth <= 0) {
                        pos--;
                        break;
                    }
                    depth--;
                    url.append(c);
                } else if ((c == '\"' || c == '\'') && depth == 0 || isSpaceChar(c) && depth == 0) {
                    // Stepping back leaves the stopping character at the start of the remainder,
                    // where it is checked as a possible title opener.
                    pos--;
                    break;
                } else {
                    url.append(c);
                }
            }
        }

        // Math.min guards against pos passing the end after the angle-bracket form.
        str = trimWhitespace(str.substring(Math.min(pos, len)));

        if (TextUtils.isEmpty(str)) {
            out1.text = trimWhitespace(url.toString());
            out2.text = trimWhitespace(title.toString());
            return !TextUtils.isEmpty(url);
        }

        char quote = str.charAt(0);
        // A quoted title ends at the same unescaped quote. An unclosed title is discarded, but the
        // URL is still returned.
        if (quote == '\"' || quote == '\'') {
            boolean escaped = false;
            boolean closed = false;
            pos = 1;
            int len2 = str.length();

            while (pos < len2) {
                char c = str.charAt(pos++);

                if (escaped) {
                    title.append(c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == quote) {
                    closed = true;
                    break;
                } else {
                    title.append(c);
                }
            }

            out1.text = trimWhitespace(url.toString());
            out2.text = closed ? trimWhitespace(title.toString()) : "";
            return !TextUtils.isEmpty(url);
        }

        // A parenthesized title may nest parentheses and ends when depth returns to 0.
        if (quote == '(') {
            boolean escaped = false;
            boolean closed = false;
            pos = 1;
            int depth = 1;
            int len2 = str.length();

            while (pos < len2) {
                char c = str.charAt(pos++);

                if (escaped) {
                    title.append(c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '(') {
                    depth++;
                    title.append(c);
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        closed = true;
                        break;
                    }
                    title.append(c);
                } else {
                    title.append(c);
                }
            }

            out1.text = trimWhitespace(url.toString());
            out2.text = closed ? trimWhitespace(title.toString()) : "";
            return !TextUtils.isEmpty(url);
        }

        // Any other trailing text is ignored; only the URL is kept.
        out1.text = trimWhitespace(url.toString());
        out2.text = "";
        return !TextUtils.isEmpty(url);
    }

    /**
     * Reads the text inside a '[' at start up to its matching ']', allowing nested brackets. On
     * success, position is just past the ']'. For example, "[a[b]c](u)" from 0 gives "a[b]c" and
     * position 7.
     */
    public static boolean parseBracketText(String markdown, int start, TaggedText text, IntHolder position) {
        text.text = "";
        position.value = start;
        int length = markdown.length();

        // On every failure, text is "" and position stays at start.
        if (start < 0 || start >= length || markdown.charAt(start) != '[') {
            return false;
        }

        int pos = start + 1;
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        int depth = 1;

        while (pos < length) {
            char c = markdown.charAt(pos++);

            if (escaped) {
                sb.append(c);
                escaped = false;
                continue;
            }

            // A backslash is dropped and the next character is kept as written, so "\]" adds a
            // literal ']' without closing the bracket.
            if (c == '\\') {
                escaped = true;
            } else if (c == '[') {
                depth++;
                sb.append(c);
            } else if (c == ']') {
                depth--;
                if (depth == 0) break;
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        // An unbalanced bracket, such as "[a[b]", fails with nothing consumed.
        if (depth != 0) {
            return false;
        }

        text.text = sb.toString();
        position.value = pos;
        return true;
    }

    /**
     * Same contract as parseBracketText but for parentheses. On success, position is just past the
     * matching ')'. For example, "(a(b)c)" from 0 gives "a(b)c" and position 7.
     */
    public static boolean parseParenText(String markdown, int start, TaggedText text, IntHolder position) {
        text.text = "";
        position.value = start;
        int length = markdown.length();

        if (start < 0 || start >= length || markdown.charAt(start) != '(') {
            return false;
        }

        int pos = start + 1;
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        int depth = 1;

        while (pos < length) {
            char c = markdown.charAt(pos++);

            if (escaped) {
                sb.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '(') {
                depth++;
                sb.append(c);
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    text.text = sb.toString();
                    position.value = pos;
                    return true;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        // An unclosed parenthesis leaves text "" and position at start, so callers treat the '('
        // as plain text.
        text.text = "";
        position.value = start;
        return false;
    }

    // 按码点去掉首尾的 Character.isWhitespace 空白
    private static String trimSpaces(String str) {
        // Unlike trimWhitespace, control characters that Character.isWhitespace rejects, such as
        // U+0000, are kept, while Unicode spaces such as U+2003 are removed. Stepping by code
        // point keeps surrogate pairs intact.
        int start = 0;
        int end = str.length();
        while (start < end) {
            int codePoint = str.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = Character.codePointBefore(str, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return str.substring(start, end);
    }

}

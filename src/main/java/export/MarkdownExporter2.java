/*
 * Collects a Markdown rendering in a StringBuilder as the Exporter callbacks arrive, then writes
 * it to a .md file in the public Documents directory. begin must run first, since buffer stays
 * null until then. Block starts and new lines add a blank line, and the list, quote and code-block
 * starters cut a trailing blank line to one newline when given their matching type, so consecutive
 * items stay in one list or block. onOrderedItem sets inCodeBlock, which makes writeSpan copy text
 * without escaping.
 */
package export;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import app.sync.AppUtils;
import app.sync.FileHolder;

public class MarkdownExporter2 extends Exporter {

    public StringBuilder buffer = null;

    public boolean inCodeBlock = false;

    public MarkdownExporter2() {
        super();
    }

    /**
     * The backslash is doubled first; done later, it would also double the backslashes the other
     * replacements add. Example: a_b*c becomes a\_b\*c.
     */
    public static String escapeMarkdown(String md) {
        return md.replace("\\", "\\\\")
                .replace("<", "\\<")
                .replace(">", "\\>")
                .replace("_", "\\_")
                .replace("*", "\\*")
                .replace("`", "\\`")
                .replace("|", "\\|")
                .replace("~", "\\~");
    }

    @Override
    public final boolean begin() {
        buffer = new StringBuilder();
        return true;
    }

    @Override
    public final void writeLink(String text, String url, String title) {
        // Only text and title are escaped; the URL is written as given and an empty one becomes #.
        buffer.append("[").append(escapeMarkdown(text)).append("](");
        if (TextUtils.isEmpty(url)) {
            buffer.append("#");
        } else {
            buffer.append(url);
        }
        if (!TextUtils.isEmpty(title)) {
            buffer.append(" \"").append(escapeMarkdown(title)).append("\"");
        }
        buffer.append(")");
    }

    @Override
    public final void writeTableHeader(
            final int rowIndex, final int numColumns, final boolean rightAligned) {
        // Writes a blank header and separator only for row 0 when not rightAligned; for 2 columns
        // this is "| | |" then "| --- | --- |".
        if (rightAligned || rowIndex != 0) {
            return;
        }
        for (int i = 0; i < numColumns; i++) {
            buffer.append("| ");
        }
        buffer.append("|\n");
        for (int i = 0; i < numColumns; i++) {
            buffer.append("| --- ");
        }
        buffer.append("|\n");
    }

    @Override
    public final void startOrderedList(
            final int indent, final int number, final String listType) {
        // A blank line before an ordered item is cut to one newline so consecutive items form one
        // list; each indent level adds four spaces.
        if ("orderedlist".equals(listType) && buffer.toString().endsWith("\n\n")) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }

        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                buffer.append("    ");
            }
        }
        buffer.append(number).append(". ");
    }

    @Override
    public final void writeSpan(
            String text,
            final String url,
            final boolean bold,
            final boolean italic,
            final boolean highlight,
            final boolean code,
            final boolean fakeBulletPoint,
            final boolean strikeThrough,
            final boolean underline) {

        // Fake bullet spans write nothing, not even their markers.
        if (fakeBulletPoint) {
            return;
        }

        // Markers nest with strike-through outermost, then either a backtick or bold and italic,
        // and close in reverse order; bold and italic x gives ***x***, and code drops bold and
        // italic.
        if (strikeThrough) {
            buffer.append("~~");
        }

        if (code) {
            buffer.append("`");
        } else {
            if (bold) {
                buffer.append("**");
            }
            if (italic) {
                buffer.append("*");
            }
        }

        // Inside code the text is copied raw, since backslash escapes are not read there.
        if (code || inCodeBlock) {
            buffer.append(text);
        } else {
            if (highlight) {
                // A check for autolinks.
                String link = text;
                if (!text.contains("://") && text.contains("@")) {
                    link = "mailto:".concat(text);
                }
                buffer.append("[").append(escapeMarkdown(text)).append("](").append(link).append(")");
            } else {
                buffer.append(escapeMarkdown(text));
            }
        }

        if (code) {
            buffer.append("`");
        } else {
            if (bold) {
                buffer.append("**");
            }
            if (italic) {
                buffer.append("*");
            }
        }

        if (strikeThrough) {
            buffer.append("~~");
        }
    }

    @Override
    public final boolean isPlainText() {
        return true;
    }

    @Override
    public final void onImage(String type) {
        // Writes the quote prefix, first cutting a blank line to one newline when the type is
        // quote so quoted lines join one block.
        if ("quote".equals(type) && buffer.toString().endsWith("\n\n")) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }
        buffer.append("> ");
    }

    @Override
    public final void startList(final int indent, final String listType) {
        // Same trimming as startOrderedList, followed by a dash bullet.
        if ("list".equals(listType) && buffer.toString().endsWith("\n\n")) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }

        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                buffer.append("    ");
            }
        }
        buffer.append("- ");
    }

    @Override
    public final void writeImage(
            final String style,
            final String imageSource,
            final boolean centered,
            final boolean horizontal,
            final boolean isLast,
            final String imageText,
            final int width,
            final String type) {

        // Only the file name is kept, split at the last slash or backslash, and spaces are
        // replaced because a space ends a Markdown link target; dir/my pic.png gives
        // ![](my_pic.png). A source ending in a separator gets a generated name.
        String imagePath = imageSource;
        String actualImageName =
                imagePath.substring(
                        Math.max(imagePath.lastIndexOf("/"), imagePath.lastIndexOf("\\")) + 1);
        if (TextUtils.isEmpty(actualImageName)) {
            actualImageName = AppUtils.generateFileName();
        }
        actualImageName = actualImageName.replace(" ", "_");

        buffer.append("![](").append(actualImageName).append(")");
    }

    /**
     * Writes level hash marks as a heading prefix; level 2 gives "## " and level 0 only a space.
     */
    @Override
    public final void onIndent(int level) {
        for (int i = 0; i < level; i++) {
            buffer.append("#");
        }
        buffer.append(" ");
    }

    @Override
    public final void onLink(
            final String url, final boolean image, final boolean icon, final boolean isEmbed) {

        // Only a URL starting with # has any effect: a backslash is written so the next character
        // output is escaped.
        if (url.startsWith("#")) {
            buffer.append("\\");
        }
    }

    @Override
    public final void onMedia(final String type) {
        // Code-block lines get four leading spaces, the Markdown indented code block, after the
        // same blank-line trimming.
        if ("codeblock".equals(type) && buffer.toString().endsWith("\n\n")) {
            buffer.delete(buffer.length() - 1, buffer.length());
        }
        buffer.append("    ");
    }

    @Override
    public final void onOrderedItem(
            final String type,
            final int numItems,
            final String nextType,
            final int numNextItems,
            final int indent) {

        // inCodeBlock is set at every codeblock item. It is cleared
        // at the next item of another type, and writeSpan reads it.
        if ("codeblock".equals(type)) {
            inCodeBlock = true;
        } else if (inCodeBlock) {
            inCodeBlock = false;
        }
    }

    @Override
    public final void onBreak() {
        // Four dashes form a Markdown thematic break.
        buffer.append("----");
    }

    @Override
    public void startBlock(String textAlign, String classes) {
        // Comment blocks add no separator; every other block starts after a blank line.
        if ("commentblock".equals(classes)) {
            return;
        }
        buffer.append("\n\n");
    }

    @Override
    public final void newLine() {
        buffer.append("\n\n");
    }

    @Override
    public final void writeTableCell(
            final int cellAlignment, final int extraWidth, boolean isHeader, boolean allSpan) {
        // The first cell (extraWidth 0) opens with "| " and later ones with " | ", and
        // endTableCell closes the last column, so a, b, c in three columns gives "| a | b | c |".
        if (extraWidth == 0) {
            buffer.append("| ");
        } else {
            buffer.append(" | ");
        }
    }

    @Override
    public final void endTable(
            int rowIndex, int numRows, int numColumns, boolean hasHeader) {
        // Every row but the last, and any header row, ends in a newline. The separator follows
        // row 0 only when the table has a header.
        if (rowIndex < numRows - 1 || (rowIndex == 0 && hasHeader)) {
            buffer.append("\n");
        }
        if (rowIndex == 0 && hasHeader) {
            for (int i = 0; i < numColumns; i++) {
                buffer.append("| --- ");
            }
            buffer.append("|\n");
        }
    }

    @Override
    public final void endTableCell(
            int colAlign,
            final int extraWidth,
            int numColumns,
            final boolean isHeader,
            final boolean allSpan) {
        if (extraWidth == numColumns - 1) {
            buffer.append(" |");
        }
    }

    @Override
    public final void endRow(boolean reachedEnd) {
        // A break inside a row is written as <br/>, since a newline would end the Markdown table
        // row.
        if (!reachedEnd) {
            buffer.append("<br/>");
        }
    }

    @Override
    public final void startRow() {}

    @Override
    public void save() {
        // An empty file name falls back to a generated one; the path returned by
        // FileHolder.uniqueFile is the one written and the one passed to the listener.
        String finalFileName = getFileName();
        if (TextUtils.isEmpty(finalFileName)) {
            finalFileName = AppUtils.generateFileName();
        }
        File dst =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!dst.exists()) {
            dst.mkdirs();
        }
        dst = new File(dst, finalFileName + ".md");
        dst = FileHolder.uniqueFile(dst, "(", ")");
        FileHolder.writeText(dst, buffer.toString());

        if (listener != null) {
            listener.onFileSaved(dst.getAbsolutePath(), true);
        }
    }
}

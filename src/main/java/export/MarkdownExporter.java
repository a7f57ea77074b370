/*
 * Builds a Markdown rendering of the document in a StringBuilder and writes it to a .txt file in
 * the public Documents directory. begin creates the buffer, the writer callbacks append to it in
 * the order the block handlers call them, and save writes the whole buffer at once and reports the
 * path to the listener. Comment blocks and comment spans are dropped unless the instance is a
 * MarkdownStringExporter. That subclass is also the only kind that writes the inline text passed
 * to renderText.
 */
package export;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import app.sync.DisplayUtils;
import app.sync.FileHolder;

public class MarkdownExporter extends Exporter {

        @Override
        public final boolean isPlainText() {
                return true;
        }

        @Override
        public final void startList(int indent, String listType) {
                if ("list".equals(listType)) {
                        // collapse a blank line before the item into a single line break
                        final int size = buffer.length();
                        // A trailing blank line is cut back to one line break, so consecutive
                        // items stay in one list. Example: a buffer ending in "x\n\n" becomes
                        // "x\n" before "- " is added.
                        if (size >= 2 && buffer.charAt(size - 1) == '\n' && buffer.charAt(size - 2) == '\n') {
                                buffer.delete(size - 1, size);
                        }
                }

                // One tab per indent level; an indent of zero or below adds none. Example: indent
                // 2 gives "\t\t- ".
                if (indent > 0) {
                        for (int i = 0; i < indent; i++) {
                                buffer.append("\t");
                        }                }
                buffer.append("- ");
        }

        @Override
        public final void startOrderedList(int indent, int number, String listType) {
                if ("orderedlist".equals(listType)) {
                        // collapse a blank line before the item into a single line break
                        final int size = buffer.length();
                        if (size >= 2 && buffer.charAt(size - 1) == '\n' && buffer.charAt(size - 2) == '\n') {
                                buffer.delete(size - 1, size);
                        }
                }

                if (indent > 0) {
                        for (int i = 0; i < indent; i++) {
                                buffer.append("\t");
                        }                }
                // Example: indent 1 with number 3 writes "\t3. ".
                buffer.append(number).append(". ");
        }

        /**
         * Null until begin runs, so every append in this class depends on begin having been called
         * first.
         */
        public StringBuilder buffer = null;

        @Override
        public final void newLine() {
                buffer.append("\n");
        }

        @Override
        public final void renderText(String text, String suffix, boolean isBold, boolean isItalic, boolean isUrl, boolean isCode, boolean isComment, boolean isDelete, boolean isMarked, boolean afterImage) {
                // Inline text reaches the buffer only for MarkdownStringExporter; file exports
                // drop it.
                if (this instanceof MarkdownStringExporter) {
                        writeSpan(text, suffix, isBold, isItalic, isUrl, isCode, isComment, isDelete, isMarked);
                }
        }

        @Override
        public final void startBlock(String header, String blockType) {
                // comment blocks are left out of file exports
                if ("commentblock".equals(blockType) && !(this instanceof MarkdownStringExporter)) {
                        return;
                }
                // Any block not skipped above starts on a new line.
                buffer.append("\n");
        }

        @Override
        public final void writeTableHeader(int row, int columns, boolean headerRow) {
                // without a header row, write an empty header and its delimiter line first
                if (!headerRow && row == 0) {
                        // Example: two columns give "| | |" and then "| --- | --- |", each ending
                        // in a newline.
                        for (int i = 0; i < columns; i++) {
                                buffer.append("| ");
                        }
                        buffer.append("|\n");

                        for (int i = 0; i < columns; i++) {
                                buffer.append("| --- ");
                        }
                        buffer.append("|\n");
                }
        }

        @Override
        public final void writeTableCell(int row, int column, boolean headerRow, boolean headerColumn) {
                // Together with endTableCell, this frames a row: cells "a" and "b" become "| a | b
                // |".
                if (column == 0) {
                        buffer.append("| ");
                }
                else {
                        buffer.append(" | ");
                }
        }

        @Override
        public final void writeLink(String text, String url, String title) {
                // The title is not written. A link with text "Docs" and url "x" becomes "Docs(x)",
                // and one with no url becomes just "Docs".
                buffer.append(text);
                if (!TextUtils.isEmpty(url)) {
                        buffer.append("(").append(url).append(")");
                }
        }

        @Override
        public void save() {
                String fileName = getFileName();
                if (TextUtils.isEmpty(fileName)) {
                        fileName = DisplayUtils.defaultFileName();
                }
                final String suffix = ".txt";
                // Files always go to the public Documents directory, which is created when
                // missing.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (!dir.exists()) {
                        dir.mkdirs();
                }
                // The name is passed through FileHolder.uniqueFile, with "(" and ")", before the
                // text is written.
                File out = FileHolder.uniqueFile(new File(dir, fileName + suffix), "(", ")");
                FileHolder.writeText(out, buffer.toString());
                FileSavedListener listener = this.listener;
                if (listener != null) {
                        // Success is reported as true once writeText returns; with no listener,
                        // nothing is reported.
                        listener.onFileSaved(out.getAbsolutePath(), true);
                }
        }

        @Override
        public final void writeSpan(String text, String blockFormat, boolean isBold, boolean isItalic, boolean isUrl, boolean isCode, boolean isComment, boolean isDelete, boolean isMarked) {
                // comments are left out of file exports
                if (isComment && !(this instanceof MarkdownStringExporter)) {
                        return;
                }
                buffer.append(text);
        }

        @Override
        public final boolean begin() {
                // A fresh buffer is made for each render, so output from an earlier render is
                // discarded.
                buffer = new StringBuilder();
                return true;
        }

        @Override
        public final void endTable(int row, int rows, int columns, boolean headerRow) {
                // Rows are separated by a newline, with none after the last row.
                if (row < rows - 1) {
                        buffer.append("\n");
                }
                // the delimiter line follows the first row when it is the header
                if (row == 0) {
                        if (headerRow) {
                                for (int i = 0; i < columns; i++) {
                                        buffer.append("| --- ");
                                }
                                buffer.append("|\n");
                        }                }
        }

        @Override
        public final void endTableCell(int row, int column, int columns, boolean headerRow, boolean headerColumn) {
                // Only the last column closes the row with " |".
                if (column == columns - 1) {
                        buffer.append(" |");
                }        }

        @Override
        public final void endRow(boolean last) {
                // The paragraphs of one cell are joined with a space, which keeps the cell on one
                // table line.
                if (!last) {
                        buffer.append(" ");
                }
        }

}

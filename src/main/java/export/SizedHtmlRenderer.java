/*
 * Rich-mode HTML renderer whose output is read back as a string: isRichMode and isStringExporter
 * return true, renderText passes each text run to writeSpan, and renderToString runs render and
 * returns the buffer. It uses <pre><blockcode> for code blocks, adds a showingsize attribute
 * carrying the image description, opens and closes paragraphs only for non-empty text, and keeps
 * image copies under an "img_" prefix.
 */
package export;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import app.io.FileCopier;
import app.sync.FileHolder;

public class SizedHtmlRenderer extends HtmlRenderer {
    @Override // export.HtmlRenderer
    public final boolean isRichMode() {
        return true;
    }

    /**
     * Returns the builder contents after render has run. No file is written here.
     */
    public final String renderToString(String formatters) {
        // The result holds whatever the callbacks appended to html while render ran.
        render(formatters, "", null);
        return this.html.toString();
    }

    @Override // export.HtmlRenderer
    public final String imageAttributes(String name) {
        // A null description gives showingsize="", and escaping keeps quotes in the text from
        // ending the attribute.
        return "showingsize=\"" + TextUtils.htmlEncode(name == null ? "" : name) + "\"";
    }

    @Override // export.HtmlRenderer
    public final String closeCodeBlock() {
        return "</blockcode></pre>";
    }

    @Override // export.HtmlRenderer
    public final String codeBlockStart() {
        return "<pre><blockcode>";
    }

    @Override // export.Exporter
    public final void renderText(String content, String style, boolean bold, boolean italic, boolean link, boolean code, boolean comment, boolean strike, boolean marked, boolean isMatching) {
        writeSpan(content, style, bold, italic, link, code, comment, strike, marked);
    }

    @Override // export.Exporter
    public final boolean isStringExporter() {
        return true;
    }

    @Override // export.HtmlRenderer
    public final String cacheImage(File url, String original) {
        // Copies get an "img_" prefix and are not added to tempFiles, so finish never
        // deletes them.
        File newImage = new File(FileHolder.getCacheDirectory(), "img_" + original);
        if (!newImage.exists()) {
            try {
                FileCopier.copy(url, newImage);
                newImage.setLastModified(new Date().getTime());
            } catch (IOException ex) {
                newImage.delete();
                return "";
            }
        }
        return "file://" + newImage.getAbsolutePath();
    }

    @Override // export.HtmlRenderer, export.Exporter
    public void onLink(String content, boolean isImage, boolean isLastNote, boolean isFirstNote) {
        // Only non-empty content opens a paragraph; onHeaderStart likewise closes one only for a
        // non-empty name.
        if (!TextUtils.isEmpty(content)) {
            this.html.append("<p>");
        }
    }

    @Override // export.HtmlRenderer, export.Exporter
    public void onHeaderStart(String name) {
        if (name != null && !TextUtils.isEmpty(name)) {
            this.html.append("</p>");
        }
    }
}

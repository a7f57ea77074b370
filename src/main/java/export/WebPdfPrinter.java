/*
 * Supplies the HTML fragments a WebViewHtmlRenderer uses to lay out an A4 PDF, then prints the
 * loaded WebView to a uniquely named file in the public Documents folder. Content sits in a
 * one-cell table whose tfoot leaves room for a fixed-position footer, and large images get a page
 * break before them. renderPage starts the print, and PrintResultCallback with FileReadyTask later
 * pass the saved path, or null, to finish.
 */
package export;

import android.graphics.Typeface;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.wm_PDFPrint;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.FileHolder;

public final class WebPdfPrinter extends WebViewHtmlRenderer {

    public WebPdfPrinter(WebView webView) {
        super(webView);
    }

    @Override
    public String documentStart() {
        // The footer shows Exporter.truncateToWidth's result for the default typeface. Content
        // goes inside div.page, so the .page table rules style only the document's own tables. The
        // img limits reuse imagePrefix's 500 and 670.
        return "<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=0, initial-scale=1, maximum-scale=1\"/><style>body {line-height: 1.6; font-size: 18px; font-family: \"Roboto Regular\", \"Helvetica Neue\", \"Helvetica\"; margin: 0px; overflow-wrap: break-word;word-break: break-word;}tbody {line-height: 1.6; font-size: 18px; font-family: \"Roboto Regular\", \"Helvetica Neue\", \"Helvetica\"; margin: 0px; overflow-wrap: break-word;word-break: break-word;}h1 {font-weight: bold; font-size: 22px; padding-left: 0px; margin:40px 0;}h2 {font-weight: bold; font-size: 20px; padding-left: 0px; margin:20px 0;}h3 {font-weight: bold; font-size: 18px; padding-left: 0px; margin:18px 0;}h4, h5, h6 {font-weight: normal; font-size: 18px; padding-left: 0px; margin: 15px 0 12px 0;}pre code {white-space: pre-wrap;display: block;}a {color: rgb(42, 140, 243);text-decoration: none;}ol {padding-left: 60px;} ul {padding-left: 50px;}p, li {margin: 9px 0;}.pagebreak {clear: both; page-break-after:always;}.marked {background-color:yellow;}s {color:rgb(196, 194, 194)}tbody img {max-width:500pt;max-height:670pt;}.page-footer-space {height: 75px; min-height: 75px; width: 100%;}.page-footer {position: fixed; bottom: 0; width: 100%; text-align:center;}@media print {tfoot {display: table-footer-group;}}.page table {border: none; width: 100%; margin: 20px 0; page-break-inside: avoid;border-collapse: separate;border-spacing: 0;}.page th, .page td {border: 1px solid #000; border-bottom:0; border-right:0; height:26px;}.page th {background-color: #f0f0f0; font-weight: bold;}.page tr {page-break-inside: avoid !important; break-inside: avoid !important; page-break-after: avoid; position: relative;}.page tr td:last-child, .page tr th:last-child {border-right: 1px solid #000;}.page tr:last-child td, .page tr:last-child th {border-bottom: 1px solid #000;}</style></head><body><div class=\"page-footer\"><span style=\"font-family:'Roboto Regular', 'Helvetica Neue';vertical-align: bottom;font-weight:300;font-size: 16px;color: rgb(153, 153, 153);white-space:nowrap;overflow:hidden;text-overflow:ellipsis;\">" + Exporter.truncateToWidth(Typeface.DEFAULT, 15, 1000) + "</span></div><table style=\"width:100%;\"><tbody><tr><td><div class=\"page\">";
    }

    @Override
    public String documentEnd() {
        // Closes the tags documentStart opened. The 75px spacer keeps the text above the fixed
        // footer.
        return "</div></td></tr></tbody><tfoot><tr><td><div class=\"page-footer-space\"> </div></td></tr></tfoot></table></body></html>";
    }

    @Override
    public String tableHeaderStart() {
        return "<th><div>";
    }

    @Override
    public String tableHeaderEnd() {
        return "</div></th>";
    }

    @Override
    public String tableDataStart() {
        return "<td><div>";
    }

    @Override
    public String tableDataEnd() {
        return "</div></td>";
    }

    @Override
    public String horizontalRule() {
        // Horizontal rules become forced page breaks instead of visible lines.
        return "<div class=\"pagebreak\"> </div>";
    }

    @Override
    public File resolveImageFile(String name) {
        return AttachmentCache.getInstance().getThumbnail(name, "large");
    }

    @Override
    public boolean isPlainText() {
        return true;
    }

    @Override
    public String imagePrefix(String src, boolean hasDescription, boolean hasType, boolean isBackground, int width, int height) {
        // The height is rescaled as if the width were capped at 500, then capped at 670, and a
        // page break precedes any result of 500 or more. For example, 1000x1200 gives 600, which
        // gets a break, while 400x300 stays at 300 and gets none.
        if (width > 500) {
            height = 500 * height / width;
        }
        int maxHeight = 670;
        if (height <= maxHeight) {
            maxHeight = height;
        }
        return maxHeight >= 500 ? "<div class=\"pagebreak\"> </div>" : "";
    }

    @Override
    public String imageSuffix(String src, boolean hasDescription, boolean hasType, boolean isBackground, int width, int height) {
        return "";
    }

    @Override
    public void renderPage(WebView webView, int container) {
        // The margins are in mils (left, top, right, bottom): about 1.27 mm at the sides and 2.54
        // mm at the top and bottom, at 600 dpi both ways.
        PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).setMinMargins(new PrintAttributes.Margins(50, 100, 50, 100)).build();
        wm_PDFPrint pdfPrint = new wm_PDFPrint();
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!documentsDir.exists()) {
            documentsDir.mkdirs();
        }
        // TextUtils.isEmpty covers both null and "", and either falls back to the default name.
        String docName = TextUtils.isEmpty(getFileName()) ? DisplayUtils.defaultFileName() : getFileName();
        String safeName = FileHolder.sanitizeFileName(docName + ".pdf");
        File outputFile = FileHolder.uniqueFile(new File(documentsDir, safeName), "(", ")");
        // The adapter's job name is always the default name, not docName. The callback gets
        // outputFile so FileReadyTask can check its length.
        pdfPrint.print(attrs, webView.createPrintDocumentAdapter(DisplayUtils.defaultFileName()), outputFile, new PrintResultCallback(this, outputFile));
    }
}

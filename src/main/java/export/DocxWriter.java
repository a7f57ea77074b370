/*
 * Builds a DOCX package by unpacking a template into a fresh cache folder, appending
 * WordprocessingML fragments to in-memory buffers as the Exporter callbacks arrive, then writing
 * the buffers back and zipping the folder. begin() must run first: it picks the template by
 * whether a footer is set, locates the document, numbering, footer and relationships parts, and
 * resets the counters. The callbacks share bodyBuilder for the body, numberingBuilder for list
 * numbering instances and relsEntries for hyperlink and image relationships. They also share the
 * counters fontSize, numId and relCounter, so the order of calls decides the markup. save() closes
 * the body with a section, writes the edited parts back, registers extra image types, zips the
 * result into the public Documents folder, reports it to the listener and removes the work files.
 */
package export;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.FileHolder;
import app.io.FileCopier;

/**
 * Every writer callback appends to builders created in begin(), so begin() must succeed before any
 * of them runs, and save() must come last because it appends the closing tags.
 */
public final class DocxWriter extends Exporter {
    /**
     * Extensions of embedded images, seeded with png; save() treats a size above one as the sign
     * that extra content types must be declared.
     */
    public ArrayList imageExtensions;
    public File mediaDir;
    /**
     * The template's relationships text; new entries collect separately in relsEntries and are
     * spliced in by save().
     */
    public StringBuilder relsBuilder;
    public File relsXml;
    public File templateZip;
    public File workDir;
    public String footerText;
    public File footerXml;
    public File documentXml;
    public StringBuilder bodyBuilder;
    public File numberingXml;
    public StringBuilder numberingBuilder;
    public StringBuilder relsEntries;
    /**
     * Run size in half-points, as WordprocessingML w:sz counts it, so 22 is 11 pt; onIndent
     * changes it, onOrderedItem resets it, and every later run uses the current value.
     */
    public int fontSize;
    /**
     * Next numbering instance id for startOrderedList; each ordered list takes one.
     */
    public int numId;
    /**
     * Number for the next rId; writeLink, writeImage and linked spans each take one, so rId1, rId2
     * and so on are handed out in call order.
     */
    public int relCounter;
    /**
     * True while a <w:p> opened by newLine or onOrderedItem is still unclosed; startBlock and
     * startHeading use it to close that paragraph once.
     */
    public boolean paragraphOpen;

    @Override
    public final boolean begin() {

         paragraphOpen = false;

         imageExtensions = new ArrayList(); imageExtensions.add("png");

        File cacheDir =  FileHolder.getCacheDirectory();
        // Each export unpacks into its own randomly named folder under the cache directory, so
        // save() can zip and delete that folder as a whole.
        workDir = new File(cacheDir, DisplayUtils.generateId());
        workDir.mkdirs();

         // An empty footer selects the _nf template asset; save() likewise adds a footer reference
         // only when the footer is non-empty.
         byte[] template_bytes = TextUtils.isEmpty(Exporter.getFooter()) ? wm_Application.readAsset("docx_template_0_nf.zip") : wm_Application.readAsset("docx_template_0.zip");
        // The template is staged under a fixed name in the cache directory and deleted at the end
        // of save().
        templateZip = new File(cacheDir, "docx_template_0.zip");
        FileHolder.writeBytes(templateZip, template_bytes);

        boolean isUnzipped =  DisplayUtils.unzip(templateZip, workDir, null);
        // If unpacking fails, the paths and builders below stay unset, so no other callback may
        // run after a false return.
        if (!isUnzipped) {
            return false;
        }

        File wordDir = new File(workDir, "word");
        documentXml = new File(wordDir, "document.xml");
        numberingXml = new File(wordDir, "numbering.xml");
        footerXml = new File(wordDir, "footer.xml");
        File relsDir = new File(wordDir, "_rels");
        relsXml = new File(relsDir, "document.xml.rels");
        mediaDir = new File(wordDir, "media");

        // save() appends </w:numbering> to this text, so numbering instances added by
        // startOrderedList land inside the root element.
        String numbering_str =  FileHolder.readText(numberingXml);
        numberingBuilder = new StringBuilder(numbering_str);

        // The body starts with the root element and <w:body>; save() appends the section
        // properties and both closing tags.
        bodyBuilder = new StringBuilder("<w:document xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns:m=\"http://schemas.openxmlformats.org/officeDocument/2006/math\" xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" xmlns:w10=\"urn:schemas-microsoft-com:office:word\" xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:wp14=\"http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing\" xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" xmlns:wne=\"http://schemas.microsoft.com/office/word/2006/wordml\" xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\" xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" mc:Ignorable=\"wp14\"><w:body>");

        // Kept so save() can fill the footer placeholder; with a non-empty footer but null text,
        // save() uses the footerless section.
        footerText =  FileHolder.readText(footerXml);
        String rels_str =  FileHolder.readText(relsXml);
        relsBuilder = new StringBuilder(rels_str);

        relsEntries = new StringBuilder();

         // Instances created here start at 3; startList uses the fixed id 1 instead.
         numId = 3;
        fontSize = 22;
        relCounter = 1;

        return true;
    }

    @Override
    public final void newLine() {

        // Opens a paragraph without closing it; a later startBlock or startHeading closes it when
        // paragraphOpen is set.
        bodyBuilder.append("<w:p>");
        paragraphOpen = true;
    }

    @Override
    public final void onEmptyCell() {

        // A complete empty paragraph, so paragraphOpen is left as it is.
        bodyBuilder.append("<w:p><w:pPr/></w:p>");
    }

    @Override
    public final void startBlock(String elementId, String elementClass) {

        // Comment blocks leave any open paragraph open.
        if ("commentblock".equals(elementClass)) {
            return;
        }


        if (paragraphOpen) {

            bodyBuilder.append("</w:p>");

            paragraphOpen = false;
        }
    }

    @Override
    public final void startList(int depth, String elementClass) {

        // Writes list paragraph properties at indent level depth with the fixed numbering id 1;
        // nothing is added to numberingBuilder, so every such list shares instance 1.
        bodyBuilder.append("<w:pPr><w:pStyle w:val=\"ListParagraph\"/><w:spacing w:after=\"195\" w:lineRule=\"auto\" w:line=\"276\"/><w:numPr><w:ilvl w:val=\"").append(depth).append("\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr><w:r/>");
    }

    @Override
    public final void startOrderedList(int depth, int start, String elementClass) {

        // Each ordered list gets its own numbering instance, so its count starts afresh: the first
        // call writes numId 3, the next 4, and so on.
        bodyBuilder.append("<w:pPr><w:pStyle w:val=\"ListParagraph\"/><w:spacing w:after=\"195\" w:lineRule=\"auto\" w:line=\"276\"/><w:numPr><w:ilvl w:val=\"").append(depth).append("\"/><w:numId w:val=\"").append(numId).append("\"/></w:numPr></w:pPr><w:r/>");


        // With class orderedlist the level gets no start override; any other class starts counting
        // at start, e.g. start 5 at depth 0 gives w:startOverride 5 under w:ilvl 0.
        if ("orderedlist".equals(elementClass)) {

            numberingBuilder.append("<w:num w:numId=\"").append(numId).append("\"><w:abstractNumId w:val=\"1\"/><w:lvlOverride w:ilvl=\"").append(depth).append("\"></w:lvlOverride></w:num>");
        } else {

            numberingBuilder.append("<w:num w:numId=\"").append(numId).append("\"><w:abstractNumId w:val=\"1\"/><w:lvlOverride w:ilvl=\"").append(depth).append("\"><w:startOverride w:val=\"").append(start).append("\"/></w:lvlOverride></w:num>");
        }

        // Advanced only after the paragraph and the <w:num> entry both used the same value, so the
        // two stay paired.
        numId++;
    }

    @Override
    public final void onOrderedItem(String listStyle, int depth, String text, int marker, int istask) {

        if ("commentblock".equals(listStyle)) {
            return;
        }


        // Each item returns to the body size of 22, undoing a larger size left by a heading's
        // onIndent.
        fontSize = 22;


        // Opens the item's paragraph and leaves it open for the properties and runs that follow.
        bodyBuilder.append("<w:p>");


        paragraphOpen = true;
    }

    @Override
    public final void onLink(String url, boolean isImage, boolean isImageWithLink, boolean isEmbed) {

        // Writes paragraph spacing only; hyperlink runs and their relationships are produced by
        // writeLink and writeSpan.
        bodyBuilder.append("<w:pPr><w:spacing w:after=\"195\" w:lineRule=\"auto\" w:line=\"276\"/></w:pPr>");
    }

    @Override
    public final void onImage(String altText) {

        // Writes the IntenseQuote paragraph style with space before it.
        bodyBuilder.append("<w:pPr><w:pStyle w:val=\"IntenseQuote\"/><w:spacing w:before=\"195\" w:lineRule=\"auto\" w:line=\"276\"/></w:pPr>");
    }

    @Override
    public final void onMedia(String url) {

        bodyBuilder.append("<w:pPr><w:spacing w:after=\"195\" w:lineRule=\"auto\" w:line=\"276\"/></w:pPr>");
    }

    @Override
    public final void startHeading(int depth, boolean isLine, boolean isBold) {

        // A table may not sit inside a paragraph, so any open paragraph is closed before <w:tbl>
        // starts.
        if (paragraphOpen) {

            bodyBuilder.append("</w:p>");

            paragraphOpen = false;
        }


        StringBuilder headerBuilder = new StringBuilder();
        // Width 5000 with type pct is counted in fiftieths of a percent, so the table spans 100%
        // of the text width.
        headerBuilder.append("<w:tbl><w:tblPr><w:tblW w:w=\"5000\" w:type=\"pct\"/><w:tblLook w:val=\"04A0\"");
        // isLine and isBold set the firstRow and firstColumn look flags, which let the table style
        // format the first row or column.
        if (isLine) {
            headerBuilder.append(" w:firstRow=\"1\" ");
        }
        if (isBold) {
            headerBuilder.append(" w:firstColumn=\"1\" ");
        }
        headerBuilder.append(" />");
        headerBuilder.append("<w:tblBorders>");
        headerBuilder.append("<w:top w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("<w:left w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("<w:bottom w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("<w:right w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("<w:insideH w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("<w:insideV w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
        headerBuilder.append("</w:tblBorders>");
        headerBuilder.append("</w:tblPr><w:tblGrid>");

        // One empty grid column per depth, e.g. depth 3 gives three <w:gridCol/>; widths are left
        // to the cells' auto setting.
        for (int i = 0; i < depth; i++) {

            headerBuilder.append("<w:gridCol/>");
        }

        headerBuilder.append("</w:tblGrid>");
        // Only the table properties and grid are written here; rows, cells and </w:tbl> come from
        // writeTableHeader, writeTableCell and onTableEnd.
        bodyBuilder.append(headerBuilder.toString());
    }

    @Override
    public final void writeTableHeader(int columnCount, int rowCount, boolean isLastHeader) {

        // Opens a table row; endTable closes it with </w:tr>.
        bodyBuilder.append("<w:tr>");
    }

    @Override
    public final void writeTableCell(int columnIndex, int alignment, boolean isEven, boolean verticalFixed) {

        String bgStyle = "";
        // Grey f0f0f0 shading goes on the first column of rows flagged isEven, or on any cell with
        // verticalFixed and alignment 0.
        if ((isEven && columnIndex == 0) || (verticalFixed && alignment == 0)) {
            bgStyle = "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"f0f0f0\"/>";
        }

        // Width 0 with type auto leaves the width to the content; the cell stays open until
        // endTableCell appends </w:tc>.
        bodyBuilder.append("<w:tc><w:tcPr><w:tcW w:w=\"0\" w:type=\"auto\"/>").append(bgStyle).append("</w:tcPr>");
    }

    @Override
    public final void startRow() {

        // Paragraph inside a cell, closed by endRow.
        bodyBuilder.append("<w:p>");
    }

    @Override
    public final void onTableEnd() {

        bodyBuilder.append("</w:tbl>");
    }

    @Override
    public final void onIndent(int id) {

        // Resets to the body size first, so ids other than 1 and 2 end at 22.
        fontSize = 22;


        int spacingBefore = 195;
        int spacingAfter = 276;


        if (id == 1) {
            fontSize = 28;
            spacingBefore = 480;
        } else if (id == 2) {
            fontSize = 26;
            spacingBefore = 210;
        } else if (id == 3) {
            spacingAfter = 271;


        }


        // spacingAfter is written as the w:line value, not w:after; fontSize is not written here
        // but applies to the runs that follow.
        bodyBuilder.append("<w:pPr><w:pStyle w:val=\"Heading").append(id).append("\"/><w:spacing w:before=\"").append(spacingBefore).append("\" w:lineRule=\"auto\" w:line=\"").append(spacingAfter).append("\"/></w:pPr>");
    }

    @Override
    public final void writeLink(final String label, final String url, final String text) {

        // The rId ties the w:hyperlink in the body to the relationship entry below, e.g.
        // relCounter 4 gives rId4 in both places.
        String rId = "rId" + relCounter;
        relCounter++;


        bodyBuilder.append("<w:hyperlink r:id=\"").append(rId).append("\">");


        // An empty or null url becomes / so the relationship always has a target.
        String href = TextUtils.isEmpty(url) ? "/" : url;

        // htmlEncode escapes the target so ampersands and quotes in the url do not break the
        // attribute.
        relsEntries.append("<Relationship Id=\"").append(rId).append("\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink\" Target=\"").append(TextUtils.htmlEncode(href)).append("\" TargetMode=\"External\"/>");


        String en_font_family_name = "Roboto Regular";
        String ask_font_family_name = "Roboto Regular";
        String latin_font_family_name = "Roboto Regular";
        String cs_font_family_name = "Roboto Regular";
        bodyBuilder.append("<w:r><w:rPr><w:rStyle w:val=\"Hyperlink\"/><w:rFonts w:ascii=\"").append(en_font_family_name).append("\" w:eastAsia=\"").append(ask_font_family_name).append("\" w:hAnsi=\"").append(latin_font_family_name).append("\" w:cs=\"").append(cs_font_family_name).append("\"/>");


        // Uses the size left by the last onIndent or onOrderedItem.
        bodyBuilder.append("<w:sz w:val=\"").append(fontSize).append("\"/><w:color w:val=\"auto\"/></w:rPr>");


        // The label is escaped for XML, and xml:space preserve keeps its leading and trailing
        // spaces.
        bodyBuilder.append("<w:t xml:space=\"preserve\">").append(TextUtils.htmlEncode(label)).append("</w:t></w:r>");


        bodyBuilder.append("</w:hyperlink>");
    }

    @Override
    public final void writeImage(final String label, final String url, boolean isCenter, boolean isBlock, boolean hasSize, String targetWidth, int size, String heightOrResize) {


        // The id is taken before the thumbnail lookup, so a skipped image still uses up a number.
        String rId = "rId" + relCounter;
        relCounter++;

        // The extension is lowercased so it matches the png entry and the content-type list in
        // save(). If the url has no extension, the label's is used, and jpeg (the thumbnail's
        // format) if neither has one.
        String extName = FileCopier.getExtension(url).toLowerCase();
        if (TextUtils.isEmpty(extName)) {
            extName = FileCopier.getExtension(label).toLowerCase();
        }
        if (TextUtils.isEmpty(extName)) {
            extName = "jpeg";
        }

        // The target name is the rId plus the extension with spaces removed, e.g. rId7.jpeg.
        File fileName = new File(mediaDir, (rId + "." + extName).replace(" ", ""));

        // The embedded file is the cached large100 thumbnail for the label, not the url itself;
        // without one, nothing is written.
        File orig = AttachmentCache.getInstance().getThumbnail(label, "large100");
        if (orig != null) {

            mediaDir.mkdirs();


            // uniqueFile picks a free name using the _ separator; the relationship below uses
            // whatever name results.
            fileName = FileHolder.uniqueFile(fileName, "_", "");

            // A failed copy is ignored; if it leaves no decodable file, the size check below
            // returns before anything is written.
            try {
                FileCopier.copyFile(orig, fileName);
            } catch (IOException e) {

            }
        } else {
            return;
        }


        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only decode reads width and height without loading pixels; when decoding fails,
        // outWidth and outHeight are -1.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName.getAbsolutePath(), opt);


        int imageWidth = opt.outWidth;
        int imageHeight  = opt.outHeight;

        {
            // EXIF read errors are ignored, and the decoded size is kept.
            try {
                final ExifInterface exif = new ExifInterface(fileName);
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // rotated by 90 or 270 degrees: width and height trade places
                if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
                    final int tmp = imageHeight;
                    imageHeight = imageWidth;
                    imageWidth = tmp;
                }
            } catch (IOException e) {

            }
        }

        // Returning here leaves no relationship or drawing behind for an image that could not be
        // measured.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        // pixels at 96 dpi to EMU (914400 per inch)
        long widthEMU  = imageWidth * 914400L / 96L;
        long heightEMU = imageHeight * 914400L / 96L;

        // usable page width, narrowed by the indentation of list items
        long maxWidthEMU = 6120130L;
        // Each step of size narrows the limit by 30 px, plus a fixed 28 px, at 9525 EMU per px:
        // size 0 takes 58 px = 552450, leaving 5567680; size 2 takes 118 px = 1123950, leaving
        // 4996180.
        if (("list".equals(targetWidth) || "orderedlist".equals(targetWidth)) && size >= 0) {
            maxWidthEMU = 6120130L - ((size + 1) * 30L + 28L) * 914400L / 96L;
        }


        // Width is capped first and height follows the pixel ratio: 1920x1080 px gives 18288000
        // EMU, over 6120130, so height becomes 6120130 * 1080 / 1920 = 3442573 (truncated) and
        // width 6120130.
        if (widthEMU > maxWidthEMU) {
            heightEMU = maxWidthEMU * imageHeight / imageWidth;
            widthEMU = maxWidthEMU;
        }
        final long maxHeightEMU = 9220200L;
        // The height cap recomputes width from the original pixel ratio: 1000x4000 px is first
        // narrowed to 6120130 by 24480520, then capped to 2305050 by 9220200.
        if (heightEMU > maxHeightEMU) {
            widthEMU = imageWidth * maxHeightEMU / imageHeight;
            heightEMU = maxHeightEMU;
        }


        // Recorded so save() declares a Default content type for this extension; duplicates are
        // skipped.
        if (!imageExtensions.contains(extName)) {

            imageExtensions.add(extName);
        }


        // Image relationships point inside the package with a media/ path and, unlike links, carry
        // no TargetMode.
        relsEntries.append("<Relationship Id=\"").append(rId).append("\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/").append(TextUtils.htmlEncode(fileName.getName())).append("\"/>");


        bodyBuilder.append("<w:r><w:rPr><w:noProof/></w:rPr><w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">");


        // relCounter - 1 is this image's own rId number, used as the drawing id, so images get
        // distinct ids; the extent and the transform below carry the same EMU size.
        bodyBuilder.append("<wp:extent cx=\"").append(widthEMU).append("\" cy=\"").append(heightEMU).append("\"/><wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/><wp:docPr id=\"").append(relCounter - 1).append("\" name=\"").append(TextUtils.htmlEncode(url)).append("\"/><wp:cNvGraphicFramePr><a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" noChangeAspect=\"1\">");
        bodyBuilder.append("</a:graphicFrameLocks></wp:cNvGraphicFramePr>");

        bodyBuilder.append("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">");
        bodyBuilder.append("<pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">");
        bodyBuilder.append("<pic:nvPicPr><pic:cNvPr id=\"").append(relCounter - 1).append("\" name=\"").append(TextUtils.htmlEncode(url)).append("\"/><pic:cNvPicPr><a:picLocks noChangeAspect=\"1\" noChangeArrowheads=\"1\"/></pic:cNvPicPr></pic:nvPicPr>");

        // r:embed links the picture to the image relationship written above through the same rId.
        bodyBuilder.append("<pic:blipFill><a:blip r:embed=\"").append(rId).append("\" cstate=\"print\"><a:extLst><a:ext uri=\"{28A0092B-C50C-407E-A947-70E740481C1C}\"><a14:useLocalDpi xmlns:a14=\"http://schemas.microsoft.com/office/drawing/2010/main\" val=\"0\">");
        bodyBuilder.append("</a14:useLocalDpi></a:ext></a:extLst></a:blip><a:srcRect/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>");

        bodyBuilder.append("<pic:spPr bwMode=\"auto\"><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"").append(widthEMU).append("\" cy=\"").append(heightEMU).append("\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:noFill/><a:ln><a:noFill/></a:ln></pic:spPr>");
        bodyBuilder.append("</pic:pic></a:graphicData></a:graphic></wp:inline></w:drawing></w:r>");
    }

    @Override
    public final void writeSpan(final String label, String elementName, boolean isImage, boolean isExtended, boolean isSembed, boolean isTable, boolean isQuotSpace, boolean isAllSpace, boolean isLineSpace) {

        // isQuotSpace spans produce no output at all.
        if (isQuotSpace) {
            return;
        }


        // isSembed marks a span whose label is itself the link target.
        boolean isLink = isSembed;

        if (isLink) {

            String rId = "rId" + relCounter;
            relCounter++;


            bodyBuilder.append("<w:hyperlink r:id=\"").append(rId).append("\">");

            // bare addresses without a scheme become mail links
            String href = label;
            // A label with an @ but no :// gets mailto: prepended; a label containing :// is used
            // as is, even if it also has an @.
            if (!href.contains("://") && href.contains("@")) {
                href = "mailto:" + href;
            }


            relsEntries.append("<Relationship Id=\"").append(rId).append("\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink\" Target=\"").append(TextUtils.htmlEncode(href)).append("\" TargetMode=\"External\"/>");
        }


        // The Hyperlink style goes ahead of the fonts because rStyle is the first run property in
        // the format's order.
        StringBuilder extendedAttributes = new StringBuilder();
        if (isLink) {
            extendedAttributes.append("<w:rStyle w:val=\"Hyperlink\"/>");
        }


        String en_font_family_name = "Roboto Regular";
        String ask_font_family_name = "Roboto Regular";
        String latin_font_family_name = "Roboto Regular";
        String cs_font_family_name = "Roboto Regular";
        bodyBuilder.append("<w:r><w:rPr>").append(extendedAttributes.toString()).append("<w:rFonts w:ascii=\"").append(en_font_family_name).append("\" w:eastAsia=\"").append(ask_font_family_name).append("\" w:hAnsi=\"").append(latin_font_family_name).append("\" w:cs=\"").append(cs_font_family_name).append("\"/>");


        // isAllSpace adds strike-through, isImage or the element name heading adds bold,
        // isExtended adds italic and isLineSpace adds a yellow highlight; the flags combine
        // freely.
        if (isAllSpace) {
            bodyBuilder.append("<w:strike/>");
        }


        if (isImage || "heading".equals(elementName)) {
            bodyBuilder.append("<w:b/>");
        }


        if (isExtended) {
            bodyBuilder.append("<w:i/>");
        }


        if (isLineSpace) {
            bodyBuilder.append("<w:highlight w:val=\"yellow\"/>");
        }


        // Closes the run properties with the current fontSize.
        bodyBuilder.append("<w:sz w:val=\"").append(fontSize).append("\"/><w:color w:val=\"auto\"/></w:rPr>");


        bodyBuilder.append("<w:t xml:space=\"preserve\">").append(TextUtils.htmlEncode(label)).append("</w:t></w:r>");


        // Closes the hyperlink only when one was opened above.
        if (isLink) {
            bodyBuilder.append("</w:hyperlink>");
        }
    }

    @Override
    public final void endTableCell(int columnIndex, int style, int align, boolean newRow, boolean isHeader) {

        // Closes the cell opened by writeTableCell.
        bodyBuilder.append("</w:tc>");
    }

    @Override
    public final void endRow(boolean isHeader) {

        // Closes the paragraph opened by startRow.
        bodyBuilder.append("</w:p>");
    }

    @Override
    public final void onBreak() {

        // A page-break run, placed in whatever paragraph is open.
        bodyBuilder.append("<w:r><w:br w:type=\"page\"/></w:r>");
    }

    @Override
    public final void endTable(int columnCount, int rowCount, int align, boolean hasPercentage) {

        // Closes the row opened by writeTableHeader.
        bodyBuilder.append("</w:tr>");
    }

    @Override
    public final void save() {


        // The footer section is used only when a footer is set and the footer part was read;
        // otherwise the section has no footer reference.
        if (!TextUtils.isEmpty(Exporter.getFooter()) && footerText != null) {

            // rIdFooter is a fixed id, not one handed out by relCounter, and relsEntries never
            // adds it.
            bodyBuilder.append("<w:sectPr><w:footerReference w:type=\"default\" r:id=\"rIdFooter\"/><w:pgSz w:w=\"11906\" w:h=\"16838\"/><w:pgMar w:top=\"1134\" w:right=\"1134\" w:bottom=\"1134\" w:left=\"1134\" w:header=\"28\" w:footer=\"28\" w:gutter=\"0\"/><w:cols w:space=\"1650\"/></w:sectPr></w:body></w:document>");

            // the footer template marks the place of the footer run with an empty comment
            footerText = footerText.replace("<!---->", "<w:r><w:rPr><w:rFonts w:ascii=\"Roboto Regular\" w:eastAsia=\"Roboto Regular\" w:hAnsi=\"PingFang SC Regular\" w:hint=\"eastAsia\"/><w:color w:val=\"999999\"/><w:sz w:val=\"26\"/><w:szCs w:val=\"26\"/><w:lang w:eastAsia=\"zh-CN\"/></w:rPr><w:t xml:space=\"preserve\">" + TextUtils.htmlEncode(Exporter.truncateToWidth(Typeface.DEFAULT, 15, 1000)) + "</w:t></w:r>");
        } else {

            // Same page size and margins, without the footer reference.
            bodyBuilder.append("<w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/><w:pgMar w:top=\"1134\" w:right=\"1134\" w:bottom=\"1134\" w:left=\"1134\" w:header=\"28\" w:footer=\"28\" w:gutter=\"0\"/></w:sectPr></w:body></w:document>");
        }


        // Closes the numbering root after all instances from startOrderedList have been appended.
        numberingBuilder.append("</w:numbering>");


        FileHolder.writeText(documentXml, bodyBuilder.toString());
        FileHolder.writeText(numberingXml, numberingBuilder.toString());


        // The footer part is written even without a footer; it then holds the template text
        // unchanged.
        if (footerText != null) {
            FileHolder.writeText(footerXml, footerText);
        }


        // relsEntries is inserted before the closing tag, e.g. two links and an image add three
        // Relationship elements there.
        String updatedRels = relsBuilder.toString().replace("</Relationships>", "  " + relsEntries.toString() + "\n</Relationships>");
        FileHolder.writeText(relsXml, updatedRels);

        // png is declared by the template, other image types are added here
        if (imageExtensions.size() > 1) {

            // The content-types part sits at the package root, outside word/.
            File contentTypesXml = new File(workDir, "[Content_Types].xml");
            String contentTypesStr =  FileHolder.readText(contentTypesXml);


            StringBuilder imageTypesBuilder = new StringBuilder();
            Iterator extensionIterator = imageExtensions.iterator();
            while (extensionIterator.hasNext()) {
                final String extName = (String) extensionIterator.next();


                // Skipping png avoids a second Default entry for it.
                if ("png".equals(extName)) {
                    continue;
                }

                // The type is image/ plus the extension as recorded, e.g. jpeg gives image/jpeg.
                imageTypesBuilder.append("<Default Extension=\"").append(extName).append("\" ContentType=\"image/").append(extName).append("\"/>");
            }


            // New types are inserted right after the png entry; if the file lacks that exact text,
            // replace changes nothing and the types are not added.
            String replacedStr = contentTypesStr.replace("<Default Extension=\"png\" ContentType=\"image/png\"/>", "<Default Extension=\"png\" ContentType=\"image/png\"/>" + imageTypesBuilder.toString());


            FileHolder.writeText(contentTypesXml, replacedStr);
        }


        // Output goes to the shared public Documents folder, which is created when missing.
        File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }


        // A null or empty getFileName falls back to a generated default name.
        String baseName = !TextUtils.isEmpty(getFileName()) ? getFileName() : DisplayUtils.defaultFileName();
        String fileName = FileHolder.sanitizeFileName(baseName + ".docx");


        File outputFile = new File(outputDir, fileName);
        // An existing file keeps its name, and uniqueFile picks a free name for the new one using
        // ( and ) as separators.
        outputFile = FileHolder.uniqueFile(outputFile, "(", ")");


        // The whole work folder, template parts and media included, becomes the archive.
        boolean isZipped = DisplayUtils.zip(outputFile, workDir, null);


        // The listener gets the path only on success and null otherwise; it is called before the
        // work files are removed.
        if (listener != null) {
            listener.onFileSaved(isZipped ? outputFile.getAbsolutePath() : null, isZipped);
        }

        try {

            // Cleanup failures are ignored; the result file is already written by then.
            FileCopier.deleteDirectory(workDir);
        } catch (IOException e) {

        }


        // Deleting workDir does not remove the staged template, which sits beside it in the cache
        // directory, so it is removed here.
        if (templateZip.exists()) {
            templateZip.delete();
        }
    }
}

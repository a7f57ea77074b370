/*
 * Generates the HTML page and stylesheet that lay out an exported document as a share card in a
 * WebView, in one of two visual styles chosen by thumbStyle: 0 gives a cream and olive palette,
 * and 1 gives a navy one. Values other than 0 and 1 get style 1's image widths, logo and
 * stylesheet, but the superclass's ordered-item and image markup. documentStart writes the head,
 * the full CSS, the opening body and an optional avatar header, ending inside div.main after a
 * main_start marker comment. The other overrides are per-element hooks inherited from
 * DocumentTemplate; style 1 uses them to zero-pad list numbers, wrap wide normal images in
 * p.imgbox and size images by list indent. Each call reads
 * ReadingSettings.getInstance().avatarWhenExport and Exporter.getFooter() afresh, and imagePrefix
 * and imageSuffix for one image must receive the same listtp and min so that the paragraph one
 * opens is the one the other closes.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import app.sync.ReadingSettings;

/**
 * Every override switches on thumbStyle. The constructor passes the WebView and a constant 1 to
 * DocumentTemplate, so thumbStyle is the only per-instance choice made in this class.
 */
public class ShareCardTemplate extends DocumentTemplate {
    /**
     * Final, so the style is fixed for the life of the template. Values other than 0 and 1 reach
     * each switch's default branch. That branch is style 1 in the width, logo and document-start
     * methods, but the superclass in the ordered-item and image hooks.
     */
    public final int thumbStyle;

    /**
     * No range check is made, so an unexpected thumbStyle is accepted and resolved later by each
     * method's default branch.
     */
    public ShareCardTemplate(WebView view, int thumbStyle) {
        super(view, 1);
        this.thumbStyle = thumbStyle;
    }

    /**
     * Returns the widest an image may be drawn, in CSS pixels of the 800px page. Quotes and code
     * blocks, which the stylesheet pads by 30px or more, get a smaller limit. The literal is on
     * the left of each equals call, so a null listtp falls through to the wider plain value.
     */
    @Override
    public int getImageMaxWidth(String listtp) {
        switch (thumbStyle) {
            case 0:
                // Worked values: in style 0, "quote" or "codeblock" gives 582 and "normal" or null
                // gives 634. In style 1 the same inputs give 588 and 650.
                return "quote".equals(listtp) || "codeblock".equals(listtp) ? 582: 634;
            case 1:
            default:
                return "quote".equals(listtp) || "codeblock".equals(listtp) ? 588: 650;
        }
    }

    /**
     * Only the style 1 header calls this method. The style 0 header writes the same style 0 file
     * name directly as a literal.
     */
    @Override
    public String getLogoFileName () {
        switch (thumbStyle) {
            case 0:
                return "jpg_template5_logo.png";
            case 1:
            default:
                return "jpg_template7_logo.png";
        }
    }


    /**
     * Builds everything that comes before the body content: a head with a fixed 800px viewport,
     * the whole stylesheet for the chosen style, the opening body and div.main, and either the
     * avatar-and-name header or an empty spacer. The returned string leaves div.main open and ends
     * with the main_start comment, so whatever is appended next lands inside div.main.
     */
    @Override
    public String documentStart () {
        switch (thumbStyle) {
            case 0:
                // This variable is declared inside case 0 but is in scope for the whole switch
                // body, which is why case 1 assigns it again rather than declaring a new one.
                StringBuilder buffer = new StringBuilder();
                // A fixed viewport width of 800 with scaling locked lays the page out at one size
                // on any screen. This matches the 800px max-width of .main and the pixel limits in
                // getImageMaxWidth.
                buffer.append("<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=800, ");
                buffer.append("initial-scale=1, maximum-scale=1\"/>");
                buffer.append("<style>");
                // Removes the browser's default margins and padding from text and list elements,
                // so all spacing comes from the rules that follow.
                buffer.append("body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; "
                        + "font-family:system-ui;");
                buffer.append("}");
                buffer.append("p { margin-bottom: 48px; line-height: 60px;");
                buffer.append("overflow-wrap: break-word;");
                buffer.append("}");
                buffer.append("p > img {margin-bottom:36px;");
                buffer.append("}");

                // When avatarWhenExport is nonzero the avatar header is not drawn and .main keeps
                // only 1px of bottom padding. When it is 0, .main reserves 90px at the bottom
                // instead.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    buffer.append(".main { overflow: hidden; position: relative; padding: 0 30px 1px 30px; "
                            + "max-width: 800px; margin: 0 auto; box-sizing: border-box; "
                            + "font-size: 36px; color: #6B6857; "
                            + "");
                } else {
                    buffer.append(".main { overflow: hidden; position: relative; padding: 0 30px 90px 30px; "
                            + "max-width: 800px; margin: 0 auto; box-sizing: border-box; "
                            + "font-size: 36px; color: #6B6857; "
                            + "");
                }
                buffer.append("}");
                // Because .main is position: relative, this absolutely placed pseudo-element
                // covers the whole card and tiles the background behind the content. The header
                // lifts itself above it with z-index 1.
                buffer.append(".main::before { position: absolute; content: \"\"; ");
                buffer.append("z-index: 0; left: 0; right: 0; top: 0; bottom: 0;  ");
                buffer.append("background-image: url(jpg_template5_bg.png);");
                buffer.append("}");
                // Draws a single, non-repeating 488 by 239 pixel image anchored at the card's
                // top-left corner.
                buffer.append(".main::after { position: absolute; content: \"\"; ");
                buffer.append("left: 0; top: 0; width: 488px; ");
                buffer.append("height: 239px; background-repeat: no-repeat;  ");
                buffer.append("background-image: url(jpg_template5_head.png);");
                buffer.append("}");
                // Clamps text to one line and ends it with an ellipsis, using the WebKit
                // line-clamp properties. The username and footer spans both use this class.
                buffer.append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis; ");
                buffer.append("display: -webkit-box; -webkit-line-clamp: 1; ");
                buffer.append("-webkit-box-orient: vertical; ");
                buffer.append("}");

                // position: relative with z-index 1 keeps the header above the ::before background
                // layer. Flex with space-between pushes the left and right items to opposite
                // edges.
                buffer.append(".header { position: relative; ");
                buffer.append("z-index: 1; padding: 96px 30px 85px 35px; display: flex; "
                        + "align-items: center; justify-content: space-between;");
                buffer.append("}");

                // When there is footer text, the header splits 55% for the avatar and name and 45%
                // for the logo and footer. When the footer is null or empty, the left side may use
                // the full width and the right is given 0%; the markup below then omits the right
                // item entirely.
                if (!TextUtils.isEmpty(Exporter.getFooter())) {
                    buffer.append(".header .header-item-left { display: flex; "
                            + "align-items: center; max-width: 55%; }"
                            + ".header .header-item-right { display: flex; "
                            + "align-items: center; max-width: 45%; }");
                } else {
                    buffer.append(".header .header-item-left { display: flex; "
                            + "align-items: center; max-width: 100%; }"
                            + ".header .header-item-right { display: flex; "
                            + "align-items: center; max-width: 0%; }");
                }
                buffer.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;");
                buffer.append("}");
                buffer.append(".header .username { color: #827E68; font-size: 30px; padding-left: 10px; ");
                buffer.append("}");
                buffer.append(".header .logo { width: 40px; height: 40px;");
                buffer.append("}");
                buffer.append(".header .renbevio { color: #EEE9C9; font-size: 20px; padding-left: 10px; ");
                buffer.append("}");
                // These rules are written only when the avatar header is off, the same condition
                // under which the markup emits div.no-header. That spacer then supplies 241px of
                // top space in place of the header.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                        buffer.append(".no-header { padding-top: 241px;");
                    buffer.append("}");
                    buffer.append(".btoom-header { position: relative; "
                            + "display: flex; align-items: center; "
                            + "justify-content: center; line-height: 40px; "
                            + "padding-top: 20px; margin-bottom: 40px;");
                    buffer.append("}");
                    buffer.append(".btoom-header .logo { width: 40px; height: 40px;");
                    buffer.append("}");
                    buffer.append(".btoom-header .renbevio {color: #EEE9C9; font-size: 20px; "
                            + "padding-left: 10px; max-width: 80%;");
                    buffer.append("}");
                }

                // This rule targets the bare main element, not the .main class, and draws the
                // cream content card. Its 82px top margin leaves room for the strip that
                // main::before draws above it.
                buffer.append("main { background-color: #FFFEF3; position: relative; "
                        + "padding: 26px 45px; border-bottom-left-radius: 12px; "
                        + "border-bottom-right-radius: 12px; "
                        + "margin: 82px 0px 38px;");

                buffer.append("}");
                // Positioned against main, which is position: relative. top: -50px lifts the 66px
                // strip so it straddles the card's top edge, and background-size: 100% scales the
                // image to the card's width.
                buffer.append("main::before {"
                        + "position: absolute; content: \"\"; "
                        + "left: 0; top: -50px; width: 100%; right:0;"
                        + "background-size:100%;"
                        + " height: 66px; background-repeat: no-repeat;  "
                        + "background-image: url(jpg_template5_main_head.png);"
                        + "");
                buffer.append("}");
                buffer.append("s {"
                        + "color: #BAB7A2;");
                buffer.append("}");
                buffer.append(".marked { "
                        + "background: #EEE9C9; display: inline; padding: 5px 0;");
                buffer.append("}");
                buffer.append("code {color: #A3734D; font-family:\'Source Code Pro\', system-ui; ");
                buffer.append("}");
                buffer.append("img { max-width: 100%; vertical-align: sub;");
                buffer.append("}");
                buffer.append("a { color: #EE8C0D; word-break: break-word; ");
                buffer.append("}");


                // position: relative on every heading is what anchors the h2::after bar here, and
                // the h2 and h3 ::before images in style 1.
                buffer.append("h1, h2, h3, h4, h5, h6 { color: #666144;"
                        + "font-weight: bold; position: relative; ");
                buffer.append("}");
                buffer.append("h1 { color: #FFFFFF; font-size: 70px; line-height: 96px; margin: 10px 0 32px; "
                        + "padding: 0 30px; text-shadow: 0px 8px 9px rgba(0,0,0,0.3);");
                buffer.append("}");

                buffer.append("h2 { font-size: 48px; line-height: 74px; z-index: 1; "
                        + "margin-bottom: 45px;");
                buffer.append("}");

                // Draws a rounded 7px vertical bar 20px to the left of each h2. top: 50% with
                // translateY(-50%) centres it vertically at 96% of the heading's height.
                buffer.append("h2::after {position: absolute; "
                        + "content: \"\"; "
                        + "top: 50%; "
                        + "transform: translateY(-50%); "
                        + "left: -20px; bottom: 0px; width: 7px; height: 96%;"
                        + " border-radius: 10px; "
                        + "background-color: #B7AC86;"
                        + "");
                buffer.append("}");

                buffer.append("h3 { font-size: 42px; line-height: 68px; padding-bottom: 20px;");
                buffer.append("}");
                buffer.append("h4 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
                buffer.append("}");
                buffer.append("h5 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
                buffer.append("}");
                buffer.append("h6 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
                buffer.append("}");

                // Ordered lists drop the native markers. Each item is a flex row whose first
                // paragraph holds the number, as built by openOrderedItem, and whose later
                // paragraph holds the text, aligned on the baseline.
                buffer.append("ol { list-style-type: none; margin: 36px 0; ");
                buffer.append("}");
                buffer.append("ol > li { display: flex; align-items: baseline; ");
                buffer.append("}");
                // The number cell is at least 58px wide, right-aligned, with a 20px gap, so one-
                // and two-digit numbers end at the same edge and the item text starts in one
                // column.
                buffer.append("ol > li > p:first-child { min-width: 58px;");
                buffer.append("margin: 0 20px 0 0;");
                buffer.append("text-align: right; ");
                buffer.append("}");
                // The number is a 42px-high filled badge; white-space: nowrap keeps a multi-digit
                // number on one line.
                buffer.append("ol > li > p:first-child > span { position: relative; padding: 0 10px; display: inline-block; white-space: nowrap; "
                        + "min-width: 22px; height: 42px; "
                        + "line-height: 42px; background-color: #A6A476;"
                        + " border-radius: 8px; color: #fff; text-align: center; font-size: 36px;");
                buffer.append("}");
                // A transparent 10px border with only its bottom edge coloured forms a small
                // triangle that sits 8px past the badge's right edge, at its bottom.
                buffer.append("ol > li > p:first-child > span::after { position: absolute; content: \'\'; "
                        + "bottom: 0; right: -8px; border: 10px solid transparent; border-bottom-color: #A6A476;");
                buffer.append("}");
                buffer.append("ol > li > p, ol li img { margin: 0; vertical-align: baseline;");

                buffer.append("}");
                buffer.append(".first_ul {"
                        + "margin-bottom: 48px;");
                buffer.append("}");
                // The disc marker takes the li's colour, so ul li sets the bullet colour and ul li
                // p switches the text back to the body colour.
                buffer.append("ul { list-style-type: disc; padding-left: 40px;"
                        + " position: relative; line-height: 60px;");

                buffer.append("}");
                buffer.append("ul ul::before { "
                        + "content: \"\";"
                        + " position: absolute;"
                        + " left: -21px; top: 0; bottom: 0; "
                        + "height: 100%; "
                        + "width: 2px; "
                        + "background:#CAC9AC; "
                        + "");
                buffer.append("}");
                buffer.append("ul li { color:#A6A479; ");
                buffer.append("}");
                buffer.append("ul li p { color: #6B6857; margin-bottom: 0; ");

                buffer.append("}");
                // The 50px left padding keeps the quotation mark, which blockquote::before draws
                // at left 8px, clear of the quoted text.
                buffer.append("blockquote { background: #EAE8C0; border-radius: 20px; "
                        + "padding: 30px 30px 30px 50px; margin: 48px 0; position: relative; "
                        + "border: 1px solid #CCC8AE; "
                );

                buffer.append("");
                buffer.append("}");
                buffer.append("blockquote::before { position: absolute; content: \"\u201c\"; "
                        + "color: #BBB885; top: 20px; left: 8px; font-size: 50px;"
                        + " font-family:\'Source Code Pro\', system-ui;");
                buffer.append("}");
                buffer.append("blockquote p { margin-bottom: 0; ");

                buffer.append("}");
                // pre-wrap with break-all wraps long code lines inside the block instead of
                // letting them widen the fixed 800px page.
                buffer.append("pre code { white-space: pre-wrap; word-break: break-all; display: block; background: #DEEFE9; border-radius: 20px; margin: 48px 0; padding: 30px; color: #1F897F; border: 1px solid #B0DCCC;"
                        + " font-family:\'Source Code Pro\', system-ui;");
                buffer.append("}");
                buffer.append("pre code p { margin-bottom: 0;"
                        + " font-family:\'Source Code Pro\', system-ui;");
                buffer.append("}");
                // The rule becomes a 740 by 36 pixel band with a colour and an image. left: -50%
                // and margin-left: 280px shift it from its normal place.
                buffer.append("hr { position: relative; margin: 48px 0; "
                        + "border: none; width: 740px; height: 36px; right: 0; "
                        + "left: -50%; margin-left: 280px; "
                        + "background-color: #B7AC86; "
                        + "background-image: url(jpg_template5_hr.png);"
                        + "");
                buffer.append("}");

                // === TABLE START ===
                buffer.append("table { width: 100%; border-collapse: collapse; margin: 48px 0; background: white; "
                        + "border-radius: 8px; overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.1); "
                        + "border: 1px solid #CAC9AC;"
                        + "line-height: 60px;" + "");
                buffer.append("}");

                buffer.append("th, td { padding: 12px 16px; word-break: break-word; "
                        + "font-size: 30px; text-align: left; "
                        + "border-bottom: 2px solid #CAC9AC; "
                        + "border-right: 2px solid #CAC9AC; "
                        + "height: 60px; "
                        + "");
                buffer.append("}");

                // Inner borders come from each cell's right and bottom edges. Removing them on the
                // last column and, below, the last row avoids doubling the table's own outer
                // border.
                buffer.append("th:last-child, td:last-child { "
                        + "border-right: none; "
                        + "");
                buffer.append("}");

                buffer.append("th { "
                        + "background-color: #A6A476; "
                        + "color: white; font-weight: bold; "
                        + "");
                buffer.append("}");

                buffer.append("tr:last-child td { "
                        + "border-bottom: none; "
                        + "");
                buffer.append("}");

                // Even rows get a faint stripe. The next rule repeats the header colours for th
                // cells in those rows.
                buffer.append("tr:nth-child(even) { "
                        + "background-color: #FEFDF5; "
                        + "");
                buffer.append("}");

                buffer.append("tr:nth-child(even) th { "
                        + "background-color: #A6A476; "
                        + "color: white; "
                        + "");
                buffer.append("}");

                buffer.append("tr th:first-child, tr td:first-child { "
                        + "min-width: 60px; "
                        + "");
                buffer.append("}");

                // === TABLE END ===

                buffer.append("::-webkit-scrollbar { display: none; ");
                buffer.append("}");

                // Loads Source Code Pro from the relative file SourceCodePro-Regular.ttf. code,
                // code blocks and the quote mark name this face first, with system-ui as the
                // fallback.
                buffer.append("@font-face {"
                        + "font-family:\"Source Code Pro\";"
                        + "src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");"
                        + "font-weight:normal;"
                        + "font-style:normal;");
                buffer.append("}");
                buffer.append("</style></head><body>");

                buffer.append("<div class=\"main\">");
                // The avatar header is drawn only when avatarWhenExport is 0. Any other value
                // writes the empty div.no-header, whose spacing the stylesheet set under the
                // matching condition.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                    buffer.append("<div class=\"header\">");
                    buffer.append("<div class=\"header-item-left\">");
                    buffer.append("<img class=\"avatar\" src=\"");
                    buffer.append(getAvatarUrl());
                    buffer.append("\"/>");
                    buffer.append("<span class=\"username ellipsis1\">");
                    // The name arrives already HTML-escaped from ImageRenderer, so it is appended
                    // unchanged.
                    String myName = ImageRenderer.getHtmlEscapedName();
                    buffer.append(myName);
                    buffer.append("</span>");
                    buffer.append("</div>");

                    // The logo-and-footer item appears only when getFooter returns non-empty text,
                    // which agrees with the 55/45 split chosen in the stylesheet above.
                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        buffer.append("<div class=\"header-item-right\">");
                        buffer.append("<img class=\"logo\" src=\"");
                        buffer.append("jpg_template5_logo.png");
                        buffer.append("\"/>");
                        buffer.append("<span class=\"renbevio ellipsis1\">");
                        buffer.append(Exporter.getFooter());
                        buffer.append("</span>");
                        buffer.append("</div>");
                    }
                    buffer.append("</div>");
                } else {
                    buffer.append("<div class=\"no-header\"></div>");
                }

                buffer.append("<!--main_start-->");
                return buffer.toString();
            case 1:
            default:
                // This is an assignment, not a declaration: buffer is already in scope from case
                // 0. Case 0 always returns, so control arrives here only for style 1 or an unknown
                // value, with buffer not yet assigned.
                buffer = new StringBuilder();
                // Unlike style 0, this output starts with an HTML5 doctype, so the WebView renders
                // it in standards mode.
                buffer.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=800, ");
                buffer.append("initial-scale=1, maximum-scale=1\"/>");
            buffer.append("<style>");
            buffer.append("body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; "
                    + "font-family:system-ui;");
            buffer.append("}");
            buffer.append("p { margin-bottom: 48px; line-height: 60px;");
            buffer.append("overflow-wrap: break-word;");
            buffer.append("}");

            // Style 1 paints its background directly on .main, with a base colour and a
            // non-repeating image, rather than through pseudo-elements. The bottom padding is
            // again 1px or 90px depending on avatarWhenExport.
            if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                buffer.append(".main { overflow: hidden; padding: 0 30px 1px 30px; "
                        + "background-color: #252E4A; max-width: 800px; margin: 0 auto; box-sizing: border-box; "
                        + "font-size: 36px; color: #CFD0D5; background-repeat: no-repeat;  background-image: url(jpg_template7_bg.png);"
                        + "}");
            } else {
                buffer.append(".main { overflow: hidden; padding: 0 30px 90px 30px; "
                        + "background-color: #252E4A; max-width: 800px; margin: 0 auto; box-sizing: border-box; "
                        + "font-size: 36px; color: #CFD0D5; background-repeat: no-repeat;  background-image: url(jpg_template7_bg.png);"
                        + "}");
            }

            buffer.append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis; "
                    + "display: -webkit-box; -webkit-line-clamp: 1; "
                    + "-webkit-box-orient: vertical; ");
            buffer.append("}");

            // z-index 2 keeps the header above the other layers. The top padding matches style 0's
            // 96px, but the bottom is 30px rather than 85px.
            buffer.append(".header { position: relative; padding-top: 96px; padding-bottom: 30px; padding-left: 35px; padding-right: 30px; "
                    + "display: flex; align-items: center; justify-content: space-between;"
                    + " z-index: 2;");
            buffer.append("}");

            if (!TextUtils.isEmpty(Exporter.getFooter())) {
                buffer.append(".header .header-item-left { display: flex; "
                        + "align-items: center; max-width: 55%; }"
                        + ".header .header-item-right { display: flex; "
                        + "align-items: center; max-width: 45%; }");
            } else {
                buffer.append(".header .header-item-left { display: flex; "
                        + "align-items: center; max-width: 100%; }"
                        + ".header .header-item-right { display: flex; "
                        + "align-items: center; max-width: 0%; }");
            }
            buffer.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;");
            buffer.append("}");
            buffer.append(".header .username { color: #999FC4; font-size: 30px; padding-left: 10px; ");
            buffer.append("}");
            buffer.append(".header .logo { width: 40px; height: 40px;");
            buffer.append("}");
            buffer.append(".header .renbevio { color: #999FC4; font-size: 20px; padding-left: 10px; ");
            buffer.append("}");
            // Written only when the avatar header is off. Here div.no-header becomes a 90px top
            // margin rather than style 0's padding.
            if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    buffer.append(".no-header { margin-top: 90px;");
                buffer.append("}");
                buffer.append(".btoom-header {display: flex; "
                        + "align-items: center; justify-content: center; "
                        + "line-height: 40px; padding-top: 20px; margin-bottom: 40px;");
                buffer.append("}");
                buffer.append(".btoom-header .logo { width: 40px; height: 40px;");
                buffer.append("}");
                buffer.append(".btoom-header .renbevio {color: #999FC4; font-size: 20px; "
                        + "padding-left: 10px; max-width: 80%;");
                buffer.append("}");
            }

            // The border-radius shorthand comes after the two bottom-radius declarations, so it
            // overrides them and rounds all four corners by 36px.
            buffer.append("main { background-color: #091123; position: relative; "
                    + "padding: 32px 45px; border-bottom-left-radius: 12px; "
                    + "border-bottom-right-radius: 12px;"
                    + " margin-bottom: 38px;"
                    + "border-radius: 36px; "
                    + "z-index: 2;");

            buffer.append("}");
            buffer.append("s {color: #4D5160;");
            buffer.append("}");
            buffer.append(".marked { "
                    + "background: #313746; display: inline; padding: 5px 0;");
            buffer.append("}");
            buffer.append("code {color: #1F8A7F; font-family:\'Source Code Pro\', system-ui;");
            buffer.append("}");
            buffer.append("img { max-width: 100%; vertical-align: sub;");
            buffer.append("}");
            // p.imgbox is the paragraph that imagePrefix opens around wide normal images. Its
            // position: relative anchors two 553px lines: one 2px above the top on the left and
            // one 10px below the bottom on the right.
            buffer.append(".imgbox {position: relative;");
            buffer.append("}");
            buffer.append(".imgbox::before { position: absolute; content: \"\"; ");
            buffer.append("top: -2px; left: 7px; right: 0; width: 553px; height: 10px; ");
            buffer.append("background-image: url(jpg_template7_imgline.png);");
            buffer.append("}");

            buffer.append(".imgbox::after { position: absolute; content: \"\"; ");
            buffer.append("bottom:-10px; right: 7px; width: 553px; height: 10px; ");
            buffer.append("background-image: url(jpg_template7_imgline2.png);");
            buffer.append("}");

            buffer.append("a { color: #5C6988; word-break: break-word; ");
            buffer.append("}");


            buffer.append("h1, h2, h3, h4, h5, h6 { color: #5C6988;"
                    + "font-weight: bold; position: relative; ");
            buffer.append("}");
            buffer.append("h1 { color: #FFFFFF; position: relative; font-size: 60px; line-height: 86px; "
                    + "margin-top: 30px; padding: 40px 40px 24px 40px; background-repeat: no-repeat; "
                    + "background-position-x: center; z-index: 1; ");

            buffer.append("}");
            // An h1 with no content loses its padding, so an untitled document does not leave an
            // empty padded band.
            buffer.append("h1:empty { padding: 0px; ");
            buffer.append("}");
            buffer.append("h2 { font-size: 48px; line-height: 74px; z-index: 1; "
                    + "padding: 15px 0; " + "margin-bottom: 30px; color: #CFD0D5;");
            buffer.append("}");

            // Places a 589px-wide image behind each h2, shifted 64px left. Its z-index of -1 puts
            // it below the heading text within the stacking context that the h2's own z-index of 1
            // creates.
            buffer.append("h2::before { position: absolute; "
                    + "content: \"\";"
                    + " z-index: -1; "
                    + "left: -64px; right: 0; top: 0; bottom: 0;"
                    + " width: 589px; "
                    + "background-image: url(jpg_template7_h2.png);"
                    + "");

            buffer.append("}");

            buffer.append("h3 { font-size: 42px; line-height: 68px; margin-bottom: 20px; color: #CED0D4; z-index: 1"
                    + "");
            buffer.append("}");

            // Uses the same layering as h2::before, here starting 30px left of the h3.
            buffer.append("h3::before {"
                    + "position: absolute; "
                    + "content: \"\";"
                    + " z-index: -1; "
                    + "left: -30px; right: 0; top: 0; bottom: 0; "
                    + "background-image: url(jpg_template7_h3.png);"
                    + "");
            buffer.append("}");

            buffer.append("h4 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
            buffer.append("}");
            buffer.append("h5 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
            buffer.append("}");
            buffer.append("h6 { font-size: 36px; line-height: 62px; padding-bottom: 20px;");
            buffer.append("}");

            buffer.append("ol { list-style-type: none; margin: 36px 0; ");
            buffer.append("}");
            buffer.append("ol > li { display: flex; align-items: baseline; ");
            buffer.append("}");
            buffer.append("ol > li > p:first-child { min-width: 58px;");
            buffer.append("margin: 0 20px 0 0;");
            buffer.append("text-align: right; ");
            buffer.append("position: relative;");
            buffer.append("}");
            // Draws a 17px band 10px above the bottom of the number cell, extending 5px past it on
            // each side. The span below takes z-index 1 so the digits stay on top of the band.
            buffer.append("ol > li > p:first-child::after { background-repeat-x: no-repeat; position: absolute; content: \"\"; left: -5px; bottom: 10px; right: -5px; ");
            buffer.append("height: 17px; background-image: url(jpg_template7_olbg.png);");
            buffer.append("}");
            buffer.append("ol > li > p:first-child >span { position: relative; z-index: 1; "
                    + "padding: 0 10px; display: inline-block; white-space: nowrap; "
                    + "min-width: 22px; height: 42px; line-height: 42px; "
                    + "border-radius: 12px; color: #5D6A88; text-align: center; font-size: 36px;");

            buffer.append("}");

            buffer.append("ol > li > p, ol li img { margin: 0; vertical-align: baseline;");

            buffer.append("}");
            buffer.append(".first_ul {"
                    + "margin-bottom: 48px;");
            buffer.append("}");
            buffer.append("ul { list-style-type: disc; padding-left: 40px;"
                    + " position: relative; line-height: 60px;");

            buffer.append("}");
            // The same nested-list guide line as style 0, placed 25px to the left in this style's
            // accent colour.
            buffer.append("ul ul::before { "
                    + "content: \"\";"
                    + " position: absolute;"
                    + " left: -25px; top: 0; bottom: 0; "
                    + "height: 100%; "
                    + "width: 2px; "
                    + "background:#5C6988; "
                    + "");
            buffer.append("}");
            buffer.append("ul li { color:#5C6988; ");
            buffer.append("}");
            buffer.append("ul li p { color: #CFD0D5; margin-bottom: 0; ");
            buffer.append("}");
            buffer.append("blockquote { background: #2F3949; border-radius: 20px; "
                    + "padding: 30px 30px 30px 50px; margin: 48px 0; position: relative; "
                    + "border: 1px solid #424F60; "
            );

            buffer.append("");
            buffer.append("}");
            buffer.append("blockquote::before { position: absolute; content: \"\u201c\"; "
                    + "color: #475567; top: 20px; left: 8px; font-size: 50px;"
                    + " font-family:\'Source Code Pro\', system-ui;");
            buffer.append("}");
            buffer.append("blockquote p { margin-bottom: 0; ");
            buffer.append("}");
            buffer.append("pre code { white-space: pre-wrap; word-break: break-all; display: block; background: #2C3330; border-radius: 20px; margin: 48px 0; padding: 30px; color: #B0DCCC; border: 1px solid #454D4A;"
                    + " font-family:\'Source Code Pro\', system-ui;");
            buffer.append("}");
            buffer.append("pre code p { margin-bottom: 0;"
                    + " font-family:\'Source Code Pro\', system-ui;");
            buffer.append("}");
            // The rule here is a plain 10px coloured band with no image, using the same offsets as
            // style 0.
            buffer.append("hr { position: relative; margin: 48px 0; "
                    + "border: none; width: 740px; height: 10px; right: 0; "
                    + "left: -50%; margin-left: 280px;"
                    + "background-color: #252E4B;"
                    + "");
            buffer.append("}");

            // === TABLE START ===
            buffer.append("table { width: 100%; border-collapse: collapse; margin: 48px 0; background: #1C243A; "
                    + "overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.3); "
                    + "border: 1px solid #424F60;"
                    + "line-height: 60px;" + "");
            buffer.append("}");

            buffer.append("th, td { padding: 12px 16px; word-break: break-word; "
                    + "font-size: 30px; text-align: left; "
                    + "border-bottom: 2px solid #424F60; "
                    + "border-right: 2px solid #424F60; "
                    + "height: 60px; "
                    + "");
            buffer.append("}");

            buffer.append("th:last-child, td:last-child { "
                    + "border-right: none; "
                    + "");
            buffer.append("}");

            buffer.append("th { "
                    + "background-color: #5C6988; "
                    + "color: white; font-weight: bold; "
                    + "");
            buffer.append("}");

            buffer.append("tr:last-child td { "
                    + "border-bottom: none; "
                    + "");
            buffer.append("}");

            buffer.append("tr:nth-child(even) { "
                    + "background-color: #242A3C; "
                    + "");
            buffer.append("}");

            buffer.append("tr:nth-child(even) th { "
                    + "background-color: #5C6988; "
                    + "color: white; "
                    + "");
            buffer.append("}");

            buffer.append("tr th:first-child, tr td:first-child { "
                    + "min-width: 60px; "
                    + "");
            buffer.append("}");

            // === TABLE END ===

            buffer.append("::-webkit-scrollbar { display: none; ");
            buffer.append("}");

            buffer.append("@font-face {"
                    + "font-family:\"Source Code Pro\";"
                    + "src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");"
                    + "font-weight:normal;"
                    + "font-style:normal;");
            buffer.append("}");
            buffer.append("</style></head><body>");

            buffer.append("<div class=\"main\">");
                // Same header logic as style 0, except that the logo name comes from
                // getLogoFileName, which returns jpg_template7_logo.png for this branch.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                    buffer.append("<div class=\"header\">");
                    buffer.append("<div class=\"header-item-left\">");
                    buffer.append("<img class=\"avatar\" src=\"");
                    buffer.append(getAvatarUrl());
                    buffer.append("\"/>");
                    buffer.append("<span class=\"username ellipsis1\">");
                    String myName = ImageRenderer.getHtmlEscapedName();
                    buffer.append(myName);
                    buffer.append("</span>");
                    buffer.append("</div>");

                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        buffer.append("<div class=\"header-item-right\">");
                        buffer.append("<img class=\"logo\" src=\"");
                        buffer.append(getLogoFileName());
                        buffer.append("\"/>");
                        buffer.append("<span class=\"renbevio ellipsis1\">");
                        buffer.append(Exporter.getFooter());
                        buffer.append("</span>");
                        buffer.append("</div>");
                    }
                    buffer.append("</div>");
                } else {
                    buffer.append("<div class=\"no-header\"></div>");
                }

                buffer.append("<!--main_start-->");
                return buffer.toString();

        }
    }

    /**
     * Opens an ordered item as the flex row the style 1 stylesheet expects: a first paragraph
     * holding the number in a span, then a paragraph left open for the item text. Only thumbStyle
     * 1 builds this here; 0 and any other value use the superclass.
     */
    @Override
    public String openOrderedItem(int num) {
        switch (thumbStyle) {
            case 1:
                // Numbers below 10 get a leading zero: 7 becomes "07" and 0 becomes "00", while 12
                // stays "12".
                return "<li><p><span>" + (num < 10 ? "0" : "") + num + "</span></p><p>";
            case 0:
            default:
                return super.openOrderedItem(num);
        }
    }

    /**
     * The test in this method must stay identical to the one in imagePrefix; if they differ,
     * either a p.imgbox stays open or a stray </p> is written. The close tag comes before the
     * superclass suffix so the nesting mirrors the prefix, where the paragraph opens after the
     * superclass part.
     */
    @Override
    public String imageSuffix(String listtp, boolean first, boolean last, boolean notext, int min, int max) {
        switch (thumbStyle) {
            case 1:
                // closes the imgbox paragraph opened in imagePrefix
                return ("normal".equals(listtp) && min >= 650 ? "</p>" : "").concat(super.imageSuffix(listtp, first, last, notext, min, max));
            case 0:
            default:
                return super.imageSuffix(listtp, first, last, notext, min, max);
        }
    }

    /**
     * In style 1 the superclass prefix comes first and p.imgbox opens after it, so the image sits
     * inside the paragraph and picks up its decorative lines. For example, listtp "normal" with
     * min 700 gets the wrapper, while min 640 or listtp "quote" does not.
     */
    @Override
    public String imagePrefix(String listtp, boolean first, boolean last, boolean notext, int min, int max) {
        switch (thumbStyle) {
            case 1:
                String result = super.imagePrefix(listtp, first, last, notext, min, max);
                if ("normal".equals(listtp) && min >= 650) {
                    // Reads the output built so far through the inherited html field. If an image
                    // without text does not follow the exact "</p>" plus zero-height br sequence,
                    // the wrapper gets a 96px top margin; otherwise it opens with no extra margin.
                    if (notext && !html.toString().endsWith("</p><br style=\"line-height:0;height:0;\">")) {
                        result = result.concat("<p class=\"imgbox\" style=\"margin-top:96px\">");
                    } else {
                        result = result.concat("<p class=\"imgbox\">");
                    }
                }
                return result;
            case 0:
            default:
                return super.imagePrefix(listtp, first, last, notext, min, max);
        }
    }

    /**
     * In style 1 the inline CSS comes from three separate checks: vertical margins by list
     * position and size, an align declaration for larger non-list images, and a max-width once
     * both dimensions are known. An image counts as small when it is under 500 wide and at most 80
     * tall.
     */
    @Override
    public String imageStyle(String listtp, int indent, int imgw, int imgh, boolean first, boolean nomargin) {
        switch (thumbStyle) {
            case 1:
                String result = "";
                // The first image of a list or ordered list is pulled up by 45px.
                if (("list".equals(listtp) || "orderedlist".equals(listtp)) && first) {
                    result += "margin-top:-45px;";
                } else {
                    // && binds tighter than ||, so this reads "small, or not in a list", and both
                    // cases skip the margins. For example, a 400 by 60 list image gets none, while
                    // a 600 by 300 list image that is not first gets 20px above and 10px below.
                    if (imgw < 500 && imgh <= 80 || (!"list".equals(listtp) && !"orderedlist".equals(listtp))) {

                    } else {
                        result += "margin-top:20px;margin-bottom:10px;";
                    }
                }
                // Only non-list images that are not small receive the align declaration.
                if ("list".equals(listtp) || "orderedlist".equals(listtp) || (imgw < 500 && imgh <= 80)) {

                } else {
                    result += "align:text-center;";
                }
                // If the width or height is zero or negative, no max-width and no vertical-align
                // are written.
                if (imgw > 0 && imgh > 0) {
                    int max = getImageMaxWidth(listtp);

                    // leave room for the list indentation
                    if ("orderedlist".equals(listtp)) {
                        if (indent >= 0) {
                            // Worked values for style 1: an orderedlist image at indent 1 gets 650
                            // - 62 * 2 = 526px, and a list image at indent 0 gets 650 - 52 =
                            // 598px. A negative indent leaves the full width.
                            max -= 62 * (indent + 1);
                        }
                    } else if ("list".equals(listtp)) {
                        if (indent >= 0) {
                            max -= 52 * (indent + 1);
                        }
                    }

                    result += "max-width:" + max + "px;";
                    result += "vertical-align:text-top;";
                }
                return result;
            case 0:
            default:
                // Style 0 and unknown styles pass every argument, including nomargin, to the
                // superclass unchanged.
                return super.imageStyle(listtp, indent, imgw, imgh, first, nomargin);
        }
    }
}

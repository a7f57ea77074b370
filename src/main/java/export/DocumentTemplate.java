/*
 * Builds the HTML page for an image export as a subclass of ImageRenderer, with two visual themes
 * chosen by templateId: id 0 has its own markup and stylesheet, and every other id takes the
 * default branches. documentStart writes the head, the stylesheet, an optional avatar header and a
 * main_start marker. The heading hooks then box each level-one heading's following content in a
 * card (div.block for template 0, main otherwise), and the sectionOpen flag records whether a card
 * is still open. documentEnd writes a main_end marker, closes any open card, adds an optional
 * footer line and ends the page. processText runs over the assembled text containing both markers
 * and boxes any content that comes before the first level-one heading.
 * ReadingSettings.avatarWhenExport chooses between the avatar header and the bottom footer, and
 * Exporter.getFooter supplies the footer text.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import app.sync.ReadingSettings;

/**
 * Takes the WebView that ImageRenderer draws into and overrides its markup hooks; the sectionOpen
 * flag ties together the heading and documentEnd calls made while one page is generated.
 */
public class DocumentTemplate extends ImageRenderer {
    public final int templateId; // 模板id
    /**
     * True while a card opened by headingEnd after a level-one heading has not been closed yet.
     * headingStart reads it for the next level-one heading, closes the card and clears it.
     * documentEnd reads it to close the last card but does not reset it. It starts false.
     */
    public boolean sectionOpen = false;

    /**
     * Only 0 is tested in most methods, and 1 only in listClassAttr; any other value takes the
     * default branches.
     */
    public DocumentTemplate(WebView webView, int templateId) {
        super(webView);
        this.templateId = templateId;
    }

    /**
     * Logo image used by the default template's header and bottom footer. Template 0 writes
     * powerby.png directly, so overriding this changes only the default template.
     */
    public String getLogoFileName() {
        return "jpg_template4_logo.png";
    }

    /**
     * Closing markup for the page. Both branches begin with the main_end marker, which processText
     * later either turns into a card close tag or leaves as an HTML comment. They then close a
     * card left open by the last level-one heading, and add a footer line only when
     * avatarWhenExport is nonzero and the footer text is non-empty. Finally they close div.main,
     * body and html.
     */
    @Override
    public String documentEnd() {
        switch (templateId) {
            case 0: {
                // Template 0 closes a div.block card, and its footer uses the fixed powerby.png
                // image.
                StringBuilder sb = new StringBuilder("<!--main_end-->");
                if (sectionOpen) {
                    sb.append("</div>");
                }
                // Footer placement mirrors documentStart: when avatarWhenExport is 0, the footer
                // text already sits on the right of the header, so it is written here only in the
                // nonzero case.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    if (Exporter.getFooter().length() > 0) {
                        sb.append("<div class=\"footer\">");
                        sb.append("<img class=\"logo\" src=\"powerby.png\"/>");
                        sb.append("<span class=\"renbevio2\">" + Exporter.getFooter() + "</span></div>");
                    }
                }
                // Closes the div.main that documentStart opened just before its header, then body
                // and html.
                sb.append("</div></body></html>");
                return sb.toString();
            }
            default: {
                StringBuilder sb = new StringBuilder("<!--main_end-->");
                // The default template's card is a main element, drawn by the main rule in
                // documentStart as a grey box with rounded bottom corners.
                if (sectionOpen) {
                    sb.append("</main>");
                }
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                        if (Exporter.getFooter().length() > 0) {
	                        // The btoom-header classes used here get their rules in documentStart
	                        // only under this same nonzero setting. The logo comes from
	                        // getLogoFileName.
	                        sb.append("<p class=\"btoom-header\">");
	                        sb.append("<img class=\"logo\" src=\"" + getLogoFileName() + "\"/>");
	                        sb.append("<span class=\"renbevio ellipsis1\">" + Exporter.getFooter() + "</span></p>");
                        }
                }
                sb.append("</div></body></html>");
                return sb.toString();
            }
        }
    }

    /**
     * Opening markup: the html head with one stylesheet per template, the body's div.main, an
     * optional header row, and last the main_start marker that processText searches for. Java
     * matches case 0 even though it is written after default, so id 0 takes the second block and
     * every other id takes the first.
     */
    @Override
    public String documentStart() {
        switch (templateId) {
            default: {
                // Default template stylesheet. The viewport width of 800 matches the 800px
                // max-width given to .main below.
                StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\" />" +
                        "<meta name=\"viewport\" content=\"width=800, initial-scale=1, maximum-scale=1\"/>" +
                        "<style>" +
                        "body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; font-family:system-ui;}" +
                        "p { margin-bottom: 48px; line-height: 60px;overflow-wrap: break-word;}" +
                        "p > img {margin-bottom:36px;}"
                );
                // With the header hidden, the bottom padding of .main shrinks from 90px to 1px.
                // The btoom-header paragraph written by documentEnd brings its own 20px top
                // padding and 40px bottom margin.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append(".main { overflow: hidden; padding: 0 30px 1px 30px; background-color: #010F6C;" +
                            " max-width: 800px; margin: 0 auto; box-sizing: border-box;" +
                            " font-size: 36px; color: #475968; background-repeat: no-repeat; " +
                            " background-image: url(jpg_template4_bg.png);}");
                } else {
                    sb.append(".main { overflow: hidden; padding: 0 30px 90px 30px; background-color: #010F6C;" +
                            " max-width: 800px; margin: 0 auto; box-sizing: border-box;" +
                            " font-size: 36px; color: #475968; background-repeat: no-repeat; " +
                            " background-image: url(jpg_template4_bg.png);}");
                }
                    // .ellipsis1 clamps text to one line ending in an ellipsis; the username and
                    // footer spans carry it, so long values stay on a single header line.
                    sb.append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis;" +
                        " display: -webkit-box; -webkit-line-clamp: 1; -webkit-box-orient: vertical; }" +

                        ".header { position: relative; padding-top: 96px; padding-bottom: 30px;" +
                        " padding-left: 35px; padding-right: 30px; display: flex; align-items: center;" +
                        " justify-content: space-between; border-bottom: 1px solid #3843B6;}" +
                        ""
                );
                // The header row splits into the avatar and name on the left and the logo and
                // footer text on the right. With no footer text the left side may use the full
                // width and the right side gets 0%.
                if (!TextUtils.isEmpty(Exporter.getFooter())) {
                    sb.append(
                            ".header .header-item-left { display: flex; align-items: center; max-width: 55%; }" +
                                    ".header .header-item-right { display: flex; align-items: center; max-width: 45%; }"
                    );
                } else {
                    sb.append(
                            ".header .header-item-left { display: flex; align-items: center; max-width: 100%; }" +
                                    ".header .header-item-right { display: flex; align-items: center; max-width: 0%; }"
                    );
                }
                // The avatar image is drawn as a 60px circle. The username is white, which stands
                // out against the dark #010F6C page background set on .main.
                sb.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;}" +
                        ".header .username { color: #FFFFFF; font-size: 30px; padding-left: 10px; }" +
                        ".header .logo { width: 40px; height: 40px;}" +
                        ".header .renbevio { color: #999FC4; font-size: 20px; padding-left: 10px; }"
                );
                // These rules are needed only when avatarWhenExport is nonzero, since only then
                // does documentStart write the .no-header spacer and documentEnd write the
                // .btoom-header footer.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append(".no-header { margin-top: 90px;}" +
                            ".btoom-header {display: flex; align-items: center; justify-content: center; line-height: 40px; padding-top: 20px; margin-bottom: 40px;}" +
                            ".btoom-header .logo { width: 40px; height: 40px;}" +
                            ".btoom-header .renbevio {color: #999FC4; font-size: 20px; padding-left: 10px; max-width: 80%;}");
                }
                // main is the card that headingEnd and processText open after each level-one
                // heading; its ::before image is drawn 57px above the card, just under the
                // heading. h1:empty gives the empty <h1></h1> placeholder from processText a 36px
                // padding in place of text height. The ol > li > p:first-child > span rules draw
                // the number badge written by openOrderedItem, and .first_ul matches the class
                // listClassAttr returns for template 1.
                sb.append("main { background-color: #EDEDED; position: relative; padding: 26px 45px;" +
                        " border-bottom-left-radius: 12px; border-bottom-right-radius: 12px; margin-bottom:38px;}" +
                        "main::before { position: absolute; content: ''; top: -57px; left: 0; right: 0;" +
                        " height: 58px; background-repeat: no-repeat; background-image: url(jpg_template4_line.png);}" +
                        "s {color: #B4B8BB;}" +
                        ".marked { background: #D9DBE3; display: inline; padding: 5px 0;}" +
                        "code {color: #1F8A7F; font-family:'Source Code Pro', system-ui;}" +
                        "img { max-width: 100%; vertical-align: middle;}" +
                        "a { color: #C1A944; word-break: break-word; }" +
                        "h1, h2, h3, h4, h5, h6 { color: #2E3AAA;font-weight: bold; position: relative; }" +
                        "h1 { color: #FFFFFF; font-size: 60px; line-height: 86px; margin-top: 60px;" +
                        " padding: 40px 40px 77px 40px; background-repeat: no-repeat; " +
                        "background-position-x: center; background-image: url(jpg_template4_h1.png);}" +
                        "h1:empty{padding:36px;}" +
                        "h2 { font-size: 48px; line-height: 74px; z-index: 1; padding: 15px 0; margin-bottom: 30px;}" +
                        "h2::before { position: absolute; content: \"\"; z-index: -1; left: -64px; " +
                        "right: 0; top: 0; bottom: 0; width: 724px; " +
                        " background-color: #FFFFFF; border-top-left-radius: 4px; border-top-right-radius: 4px;}" +
                        "h2::after { position: absolute; content: \"\"; z-index: -1; left: -64px; right: 0;" +
                        " width: 724px; height: 19px; bottom: -19px; background-repeat: no-repeat; " +
                        "background-image: url(jpg_template4_h2.png);}" +
                        "h3 { font-size: 42px; line-height: 68px; padding-bottom: 20px;}" +
                        "h3::before, h4::before, h5::before, h6::before {" +
                        "position: absolute; content: \"\"; top: 24px; left: -45px; width: 28px; " +
                        "height: 16px; background-color: #8188F3;}" +
                        "h4 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}" +
                        "h5 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}" +
                        "h6 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}" +
                        "ol { list-style-type: none; margin: 36px 0; }" +
                        "ol > li { display: flex; align-items: baseline; }" +
                        "ol > li > p:first-child { min-width: 58px;margin: 0 20px 0 0;text-align: right; }" +
                        "ol > li > p:first-child >span { padding: 0 10px; display: inline-block;" +
                        " white-space: nowrap; min-width: 22px; height: 42px; line-height: 42px;" +
                        " background-color: #8188F3; border-radius: 12px;" +
                        " color: #fff; text-align: center; font-size: 36px;}" +
                        "ol > li > p, ol li img { margin: 0; vertical-align: baseline;}" +
                        ".first_ul {margin-bottom: 48px;}" +
                        "ul { list-style-type: disc; padding-left: 40px; position: relative; line-height: 60px;}" +
                        "ul ul::before { content: \"\"; position: absolute; left: -21px; " +
                        "top: 0; bottom: 0; height: 100%; width: 2px; background:#C1C6F4; }" +
                        "ul li { color:#626AF0; }" +
                        "ul li p { color: #475968; margin-bottom: 0; }" +
                        "blockquote { background: #d2def9; border-radius: 20px; padding: 30px 30px 30px 50px; " +
                        "margin: 48px 0; position: relative; border: 1px solid #b6ccf2; }" +
                        "blockquote::before { position: absolute; content: \"“\"; color: #a9b8df; " +
                        "top: 20px; left: 8px; font-size: 50px; " +
                        "font-family:'Source Code Pro', system-ui;}" +
                        "blockquote p { margin-bottom: 0; }" +
                        "pre code { white-space: pre-wrap; word-break: break-all; display: block; " +
                        "background: #DEEFE9; border-radius: 20px; margin: 48px 0; padding: 30px; color: #1F897F;" +
                        " border: 1px solid #B5DECE; font-family:'Source Code Pro', system-ui;}" +
                        "pre code p { margin-bottom: 0; font-family:'Source Code Pro', system-ui;}" +
                        "hr { position: relative; margin: 48px 0; border: none; width: 740px; height: 27px; " +
                        "right: 0; left: -50%; margin-left: 280px; background-image: url(jpg_template4_hr.png);}" +
                        "table { width: 100%; border-collapse: collapse; margin: 48px 0; background: white; " +
                        "border-radius: 8px; overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.1); border: 1px solid #C1C6F4;" +
                        "line-height: 60px;}" +
                        "th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; text-align: left;" +
                        " border-bottom: 2px solid #C1C6F4; border-right: 2px solid #C1C6F4; height: 60px; }" +
                        "th:last-child, td:last-child { border-right: none; }" +
                        "th { background-color: #2E3AAA; color: white; font-weight: bold; }" +
                        "tr:last-child td { border-bottom: none; }" +
                        "tr:nth-child(even) { background-color: #F8F9FF; }" +
                        "tr:nth-child(even) th { background-color: #2E3AAA; color: white; }" +
                        "tr th:first-child, tr td:first-child { min-width: 60px; }" +
                        "::-webkit-scrollbar { display: none; }" +
                        "@font-face {" +
                        "font-family:\"Source Code Pro\";" +
                        "src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");" +
                        "font-weight:normal;" +
                        "font-style:normal;" +
                        "}" + "</style></head>" +
                        "<body><div class=\"main\">");
                // Header row only when avatarWhenExport is 0: the avatar from getAvatarUrl, the
                // HTML-escaped user name, and, when footer text exists, the logo and that text on
                // the right.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                        sb.append("<div class=\"header\"><div class=\"header-item-left\"><img class=\"avatar\" src=\"");
                        sb.append(getAvatarUrl());
                        sb.append("\"/><span class=\"username ellipsis1\">");
                        sb.append(ImageRenderer.getHtmlEscapedName());
                        sb.append("</span></div>");
                        // Same test as the 55%/45% width split in the stylesheet, so the right
                        // column is written exactly when its stylesheet width is nonzero.
                        if (!TextUtils.isEmpty(Exporter.getFooter())) {
                            sb.append("<div class=\"header-item-right\">" +
                                    "<img class=\"logo\" src=\"");
                            sb.append(getLogoFileName());
                            sb.append("\"/><span class=\"renbevio ellipsis1\">");
                            sb.append(Exporter.getFooter());
                            sb.append("</span></div>");
                    }
                    sb.append("</div>");
                } else {
                    // In place of the header, an empty .no-header div keeps a 90px top margin
                    // above the content.
                    sb.append("<div class=\"no-header\"></div>");
                }
                // Marks where body content starts. processText replaces it with a placeholder h1
                // and an opening card, unless an <h1> follows it directly.
                sb.append("<!--main_start-->");
                return sb.toString();
            }
            // Template 0 uses a white page, div.block cards for sections and powerby.png as its
            // logo.
            case 0: {
                StringBuilder sb = new StringBuilder("<html>" +
                        "<head><meta charset=\"utf-8\" />" +
                        "<meta name=\"viewport\" content=\"width=800, initial-scale=1, maximum-scale=1\"/>" +
                        "<style>" + "body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 {" +
                        "margin: 0;" + "padding: 0; " + "font-family:system-ui;}" +
                        "p {" + "margin: 36px 0;" + "overflow-wrap: break-word;" + "}" +
                        "p > img {margin-bottom:36px;}" +
                        ".header { " + "font-size: 0; padding: 90px 20px 30px 20px;" +
                        " overflow: hidden; position: relative; }"
                );
                // Template 0 styles its header only when the avatar header is shown. Otherwise the
                // stylesheet carries the .footer and .renbevio2 rules that documentEnd uses.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                        // Header mode of template 0: 90px of bottom padding under .main, and a
                        // divider image drawn along the bottom edge of the header.
                        sb.append(
                                ".main {" + "padding: 0 24px 90px 24px; " +
                                        "background-color: #ffffff;" + "}" +
                                        ".header::after { " + "position: absolute;" + " content: \"\";" +
                                        " left: 20px; right: 20px; bottom: 0; " + "width:100%;height:4px;" +
                                        "background-image:url(jpg_template2_line.png); }" +
                                        ".header { display: flex; align-items: center;" +
                                        " justify-content: space-between; padding: 90px 20px 30px 20px;" +
                                        " position: relative; }"
                        );
                    // Same width split as the default template: the right column gets 45% only
                    // when there is footer text to show.
                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        sb.append(
                                ".header .left { display: flex; align-items: center; max-width: 55%;}" +
                                        ".header .right { display: flex; align-items: center; max-width: 45%;}"
                                );
                    } else {
                        sb.append(
                                ".header .left { display: flex; align-items: center; max-width: 100%;}" +
                                        ".header .right { display: flex; align-items: center; max-width: 0%;}"
                                );
                    }
                        sb.append(
                                ".avatar { width: 56px; height: 56px; min-width:56px; vertical-align: middle;" +
                                        " border-radius: 50%;}" +
                                        ".username { color: #000; font-size: 30px; padding-left: 12px;" +
                                        " vertical-align: middle;}" +
                                        ".renbevio {color: #b4b2aa; font-size: 24px; " +
                                        "padding-left: 12px; vertical-align: middle;}"
                        );
                } else {
                        sb.append(
                                ".main {padding: 40px 24px 0 24px; background-color: #ffffff;}" +
                                        ".header::after { position: absolute; content: \"\"; left: 0;" +
                                        " right: 20px; top: 24px; " +
                                        "width:100%;height:4px;background-image:url(jpg_template2_line.png); }" +
                                        ".footer {display: flex; align-items: center;" +
                                        " justify-content: center; padding: 56px 65px 40px;}" +
                                        ".renbevio2 { color: #b4b2aa; font-size: 24px; padding-left: 12px;" +
                                        " vertical-align: middle; max-width: 660px; display: inline-block;" +
                                        " overflow:hidden; white-space: nowrap;" +
                                        " text-overflow: ellipsis; -o-text-overflow:ellipsis;}"
                        );
                }
                // Rules shared by both header modes of template 0. .block is the card that
                // headingEnd and processText open. The h2::after bar at left -36px reaches the
                // card's edge, because .block has 36px of side padding. The hr rule takes its
                // pattern from an inline data image, so no separate file is loaded for it.
                sb.append(
                        ".logo {width: 42px; height: 42px; vertical-align: middle; }" +
                                ".ellipsis1 { overflow: hidden; text-overflow: ellipsis;" +
                                " display: -webkit-box; -webkit-line-clamp: 1; -webkit-box-orient: vertical; }" +
                                ".block { " +
                                "background: #f6f6f6; border-radius: 20px; padding: 2px 36px 36px 36px; " +
                                "font-size: 36px;" + " line-height: 62px; color: #393939; word-break: break-word; }" +
                                "h1 { color: #145cac; font-size: 70px; line-height: 94px; " +
                                " padding: 50px 30px 30px 30px; font-weight: 900;}" +
                                "h2 { color: #145cac; font-size: 60px; line-height: 84px; margin: 50px 0 36px 0;" +
                                " position: relative; font-weight: bold; }" +
                                "h2::after {" + " position: absolute;" + " top: 12px;" + " left: -36px;" +
                                " bottom: 12px;" + " content: \"\";" + " width: 10px;" + " background: #c8c8c8; }" +
                                "h3 { color: #4c94e4; font-size: 50px; line-height: 74px;" +
                                " margin: 50px 0 36px 0;" + " overflow: hidden; position: relative; " +
                                "font-weight: bold; }" +
                                "h3::before {margin-right:15px; content: \"\"; float: left; width: 30px; height: 2px;" +
                                " margin-top: 44px; background-color: #c8c8c8;}" +
                                "h3::after {margin-left:15px; position: absolute; width: 100%; " +
                                "content: \"\"; height: 2px; margin-top: 44px; background-color: #c8c8c8;}" +
                                "h4 { color: #4c94e4; font-size: 45px; line-height: 69px; margin: 50px 0 36px 0; " +
                                "overflow: hidden; position: relative; font-weight: bold;}" +
                                "h4::before {margin-right:15px; content: \"\"; float: left; width: 30px; height: 2px;" +
                                " margin-top: 44px; background-color: #c8c8c8;}" +
                                "h4::after {margin-left:15px; position: absolute; width: 100%; " +
                                "content: \"\"; height: 2px; margin-top: 44px; background-color: #c8c8c8;}" +
                                "h5 { color: #4c94e4; font-size: 40px; line-height: 64px; margin: 50px 0 36px 0; " +
                                "overflow: hidden; position: relative; font-weight: bold;}" +
                                "h5::before {margin-right:15px; content: \"\"; float: left; width: 30px; height: 2px; " +
                                "margin-top: 36px; background-color: #c8c8c8;}" +
                                "h5::after {margin-left:15px; position: absolute; width: 100%; " +
                                "content: \"\"; height: 2px; margin-top: 36px; background-color: #c8c8c8;}" +
                                "h6 { color: #4c94e4; font-size: 36px; line-height: 60px; " +
                                "margin: 50px 0 36px 0; overflow: hidden; position: relative; font-weight: bold; }" +
                                "h6::before {margin-right:15px; content: \"\"; float: left; width: 30px; height: 2px; " +
                                "margin-top: 36px; background-color: #c8c8c8; }" +
                                "h6::after {margin-left:15px; position: absolute; width: 100%; content: \"\"; " +
                                "height: 2px; margin-top: 36px; background-color: #c8c8c8; }" +
                                "ol { list-style-type: none; margin: 36px 0; }" +
                                "ol > li { display: flex; align-items: baseline; }" +
                                "ol > li > p:first-child {" + "min-width: 58px;" + "margin: 0 20px 0 0;" +
                                "text-align: right;}" + "ol > li > p:first-child >span { padding: 0 10px; " +
                                "display: inline-block;" + " white-space: nowrap; min-width: 22px; height: 42px; " +
                                "line-height: 42px;" + " background-color: #4c94e4; border-radius: 8px 8px 0px 8px;" +
                                " color: #fff; text-align: center; font-size: 36px;}" +
                                "ol > li > p {margin:0;}" +
                                "ul { list-style-type: disc; padding-left: 40px; position: relative; }" +
                                "ul ul::before { content: \"\"; position: absolute; left: -21px; " +
                                "top: 0; bottom: 0; height: 100%; width: 2px; background: #b3d7fe; }" +
                                "ul li { color:#4c94e4; }" +
                                "ul li p { color: #393939; margin-bottom: 0; margin-top: 0;}" +
                                "table { width: 100%; border-collapse: collapse; margin: 20px 0; background: white; " +
                                "border-radius: 8px; overflow: hidden; box-shadow: 0 1px 6px rgba(0,0,0,0.1);" +
                                "line-height: 60px;}" +
                                "th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; height: 60px; " +
                                "text-align: left; border-bottom: 1px solid #e8e8e3; border-right: 1px solid #e8e8e3; }" +
                                "th:last-child, td:last-child { border-right: none; }" +
                                "th { background-color: #667eea; color: white; font-weight: 600; }" +
                                "tr:last-child td { border-bottom: none; }" +
                                "tr:nth-child(even) { background-color: #f0f4ff; }" +
                                "tr th:first-child, tr td:first-child { min-width: 60px; }" +
                                "pre { background: #2db3ae; color: #fff; border-radius: 20px; margin: 40px 0; " +
                                "padding: 36px 40px; }" +
                                "pre code { color: #fff;}" +
                                "code { white-space: pre-wrap; color: #2db3ae;" +
                                "font-family:'Source Code Pro', system-ui;" +
                                "display: contents;}" +
                                "code p {padding:0; margin:0; white-space: pre-wrap;" +
                                "font-family:'Source Code Pro', system-ui;}" +
                                "blockquote {" +
                                "background: #5ea2f1; border-radius: 20px; color: #fff; " +
                                "padding: 36px 20px 36px 60px; margin: 40px 0; position: relative;}" +
                                "blockquote p {margin:0;}" +
                                "blockquote::before { position: absolute; content: \"“\"; top: 40px; " +
                                "left: 12px; color: #bfdaff; font-size: 50px; " +
                                "font-family:'Source Code Pro', system-ui;}" +
                                "blockquote .marked {background:#5ea2f1; color: #fff7a0;}" +
                                "blockquote p code {background:#5ea2f1; color: #6ff7ef;}" +
                                "s {color:#d2d2d2; text-decoration: line-through;}" +
                                ".marked {" +
                                "background:#fff7a0;}" +
                                "hr { margin: 36px 0; border: none; width: 100%; height: 8px; " +
                                "background-image: url(\"data:image/png;base64," +
                                "iVBORw0KGgoAAAANSUhEUgAAAAUAAAAJBAMAAAAIg/utAAAAAXNSR0IArs4c6QAAAC" +
                                "1QTFRFAAAAxsbGwsLCycnJx8fHxcXFxcXFwsLCxsbGxcXFxMTExcXFxcXFxcXF" +
                                "xcXF+zbVSwAAAA90Uk5TACQqLzI1OT9a6Orr7u/xnsA3hgAAAC1JREFUCB1jY" +
                                "JBgYGCay8Bg9ZyBYV+CA8NR1gMMDnkbGNhfGTDwTmJg4BBgAACPqwf39hP6nQAAAAB" +
                                "JRU5ErkJggg==" +
                                "\");}" +
                                // 通常滚动条不需要展示
                                "::-webkit-scrollbar { display: none; }" +
                                "@font-face {" +
                                "font-family:\"Source Code Pro\";" +
                                "src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");" +
                                "font-weight:normal;" +
                                "font-style:normal;" +
                                "}" + "</style></head>" +
                                "<body><div class=\"main\">");
                // Unlike the default template, template 0 writes no spacer when the header is
                // hidden; the only top spacing is the 40px .main padding set in the stylesheet.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                        sb.append("<div class=\"header\"><div class=\"left\"><img class=\"avatar\" src=\"");
                        sb.append(getAvatarUrl());
                        sb.append("\" /><span class=\"username ellipsis1\">");
                        sb.append(ImageRenderer.getHtmlEscapedName());
                        sb.append("</span></div>");
                        if (!TextUtils.isEmpty(Exporter.getFooter())) {
                            // Template 0 puts the fixed powerby.png logo here, not the one from
                            // getLogoFileName.
                            sb.append("<div class=\"right\"><img class=\"logo\" src=\"powerby.png\"/>" +
                                    "<span class=\"renbevio ellipsis1\">");
                            sb.append(Exporter.getFooter());
                            sb.append("</span></div>");
                    }
                    sb.append("</div>");
                }
                sb.append("<!--main_start-->");
                return sb.toString();
            }
        }
    }

    /**
     * Closes a heading. After a level-one heading it also opens a card and sets sectionOpen, so
     * the content up to the next level-one heading, or to the end of the document, falls inside
     * that card. Example in the default template: headingEnd(1) returns </h1><main>, and
     * headingEnd(2) returns just </h2>.
     */
    @Override
    public String headingEnd(int level) {
        switch (templateId) {
            case 0: {
                String ret = "</h" + level + ">";
                if (level == 1) {
                    ret += "<div class=\"block\">";
                    sectionOpen = true;
                }
                return ret;
            }
            default : {
                String ret = "</h" + level + ">";
                if (level == 1) {
                    ret += "<main>";
                    sectionOpen = true;
                }
                return ret;
            }
        }
    }

    /**
     * Opens a heading. For a level-one heading while a card is open, it puts the card's close tag
     * in front and clears sectionOpen, so cards never nest. Example in template 0: after
     * headingEnd(1), headingStart(1) returns </div><h1>. The first headingStart(1) returns plain
     * <h1> because sectionOpen is still false; right after the main_start marker, that is the
     * sequence processText tests for.
     */
    @Override
    public String headingStart(int level) {
        switch (templateId) {
            case 0: {
                String ret = "<h" + level + ">";
                if (level == 1 && sectionOpen) {
                    ret = "</div>" + ret;
                    sectionOpen = false;
                }
                return ret;
            }
            default: {
                String ret = "<h" + level + ">";
                if (level == 1 && sectionOpen) {
                    ret = "</main>" + ret;
                    sectionOpen = false;
                }
                return ret;
            }
        }
    }

    /**
     * Closes the paragraph opened by openListItem, or the second paragraph opened by
     * openOrderedItem, together with the item. Both branches return the same markup.
     */
    @Override
    public String closeListItem() {
        switch (templateId) {
            case 0:
                return "</p></li>";
            default:
                return "</p></li>";
        }
    }

    @Override
    public String openListItem() {
        switch (templateId) {
            case 0:
                return "<li><p>";
            default:
                return "<li><p>";
        }
    }

    /**
     * Ordered items carry their own number. The first paragraph holds the ordinal in a span that
     * both stylesheets draw as a coloured badge, since ol has list-style none there. The second
     * paragraph is left open for the item text. Example: 3 gives <li><p><span>3</span></p><p>.
     */
    @Override
    public String openOrderedItem(int ordinalNumber) {
        switch (templateId) {
            default:
                return "<li><p><span>" + ordinalNumber + "</span></p><p>";
        }
    }

    /**
     * A removable paragraph gets a non-breaking space before its close tag, so it is not left
     * empty; otherwise this returns the plain close tag. Both templates return the same strings,
     * and being final, subclasses cannot change this.
     */
    @Override
    public final String closeParagraphAfterBlock(boolean removable) {
        switch (templateId) {
            case 0:
                return removable ? "&nbsp;</p>" : "</p>";
            default:
                return removable ? "&nbsp;</p>" : "</p>";
        }
    }

    @Override
    public final String openParagraph(String className) {
        switch (templateId) {
            case 0:
                return "quote".equals(className) ? "<p>" : "<p class=\"quote\">";
            default:
                return "quote".equals(className) ? "<p>" : "<p class=\"quote\">";
        }
    }

    /**
     * Only template 1 changes list classes. The outermost list (indent 0) gets first_ul, which the
     * default stylesheet gives a 48px bottom margin, and nested lists get an empty class. All
     * other ids use the ImageRenderer result.
     */
    @Override
    public String listClassAttr(int indentLevel) {
        switch (templateId) {
            case 1:
                return indentLevel == 0 ? "first_ul" : "";
            default:
                return super.listClassAttr(indentLevel);
        }
    }

    /**
     * Reworks the full generated page so that content appearing before the first level-one heading
     * is also boxed in a card. Nothing changes when the main_start marker is directly followed by
     * <h1>, because then headingEnd already opened every card.
     */
    @Override
    public String processText(String content) {
        switch (templateId) {
            case 0: {
                String ret = content;
                if (!ret.contains("<!--main_start--><h1>")) {
                    boolean flag;
                    if (ret.contains("<h1")) {
                        // The stylesheet from documentStart names h1 only as a bare selector, so
                        // it does not match '<h1'. The first match is therefore the first heading
                        // in the page.
                        int index = ret.indexOf("<h1");
                        if (index >= 0) {
                            StringBuilder sb = new StringBuilder(ret);
                            // Closes the leading card right before that heading; headingStart
                            // wrote no close tag for it because sectionOpen was false at that
                            // point.
                            sb.insert(index, "</div>");
                            flag = true;
                            ret = sb.toString();
                        } else {
                            flag = false;
                        }
                    } else {
                        flag = false;
                    }
                    // The marker becomes a zero-height placeholder h1 followed by an opening card,
                    // so the leading content is boxed like later sections. Example:
                    // '<!--main_start--><p>a</p><h1>T</h1><div class="block">' becomes '<h1
                    // style=...>&nbsp;</h1><div class="block"><p>a</p></div><h1>T</h1><div
                    // class="block">'.
                    ret = ret.replace("<!--main_start-->",
                            "<h1 style=\"padding: 50px 30px 0px 30px;line-height:0;font-size:0;\">&nbsp;</h1>" +
                                "<div class=\"block\">");
                    // With no h1 at all, nothing closed the leading card and documentEnd saw
                    // sectionOpen false, so the main_end marker becomes its close tag. When an h1
                    // exists, documentEnd already closed the last card and the marker stays as a
                    // comment.
                    if (!flag) {
                        ret = ret.replace("<!--main_end-->", "</div>");
                    }
                    // String.replace changes every occurrence, so each card that begins with a
                    // bare <ul>, including cards opened by headingEnd, gets 36px of top padding on
                    // that list. Template 0 gives paragraphs a 36px margin but gives ul none.
                    ret = ret.replace("<div class=\"block\"><ul>",
                            "<div class=\"block\"><ul style=\"padding-top:36px;\">");
                }
                return ret;
            }
            default: {
                String ret = content;
                if (!ret.contains("<!--main_start--><h1>")) {
                    boolean flag;
                    if (ret.contains("<h1")) {
                        int index = ret.indexOf("<h1");
                        if (index >= 0) {
                            StringBuilder sb = new StringBuilder(ret);
                            sb.insert(index, "</main>");
                            flag = true;
                            ret = sb.toString();
                        } else {
                            flag = false;
                        }
                    } else {
                        flag = false;
                    }
                    // Default-template counterpart: the placeholder is an empty <h1></h1>, which
                    // the h1:empty rule pads to 36px, followed by <main>. The close tag inserted
                    // before the first heading is </main>.
                    ret = ret.replace("<!--main_start-->", "<h1></h1><main>");
                    if (!flag) {
                        ret = ret.replace("<!--main_end-->", "</main>");
                    }
                    // Same list padding as template 0, applied to every <main> directly followed
                    // by a bare <ul>.
                    ret = ret.replace("<main><ul>", "<main><ul style=\"padding-top:36px;\">");
                }
                return ret;
            }
        }
    }

    /**
     * Widest an inline image may be drawn, in pixels, with a narrower limit inside quote and
     * codeblock content. Template 0 returns 585 or 665, and every other template 553 or 634. Any
     * other class name, including null, gets the wider value, since equals is called on the
     * literal.
     */
    @Override
    public int getImageMaxWidth(String className) {
        switch (templateId) {
            case 0:
                return "quote".equals(className) || "codeblock".equals(className) ? 585 : 665;
            default:
                return "quote".equals(className) || "codeblock".equals(className) ? 553 : 634;
        }
    }
}

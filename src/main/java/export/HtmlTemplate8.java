/*
 * Produces the HTML for template 8 share-card exports at an 800px width on a tiled yellow
 * background. documentStart writes the stylesheet, the wrapper and an optional avatar/name header,
 * and documentEnd closes the page with an optional footer line. headingStart splits the body into
 * white rounded <main> cards: each level-1 heading opens a new card and sits inside it, and
 * mainOpen records whether a previous card must be closed first. The markers <!--main_start--> and
 * <!--main_end--> left by documentStart and documentEnd are rewritten by processText so content
 * before the first level-1 heading gets a card of its own. The layout depends on ReadingSettings
 * avatarWhenExport and on whether Exporter.getFooter() is empty.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import app.sync.ReadingSettings;

/**
 * Template 8 HTML 模板。
 */
public final class HtmlTemplate8 extends ShareCardTemplate {

    /**
     * Set true once headingStart(1) has opened a <main> card and never cleared in this class. Each
     * later level-1 heading therefore closes the previous card first, and documentEnd closes the
     * last one.
     */
    public boolean mainOpen;

    /**
     * Image file used as the logo beside the footer text, in the top header or in the bottom
     * footer line.
     */
    @Override
    public final String getLogoFileName() {
        return "jpg_template8_logo.png";
    }

    @Override
    public final String documentStart() {
        // The viewport width and the max-width of .main both use 800, so the content column fills
        // the rendered page.
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=")
            .append(800)
            .append(", initial-scale=1, maximum-scale=1\"/><style>body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; font-family:system-ui;}p { margin-bottom: 48px; line-height: 60px;overflow-wrap: break-word;}");
        // With avatarWhenExport non-zero there is no top header and the footer moves below the
        // cards, so the wrapper keeps 1px of bottom padding instead of 90px. Both variants tile
        // jpg_template8_bg.png at 32px over the yellow background colour.
        if (ReadingSettings.getInstance().avatarWhenExport != 0) {
            html.append(".main { overflow: hidden; padding: 0 30px 1px 30px; background-size: 32px 32px; background-color: #FCE211; max-width: ")
                .append(800)
                .append("px; margin: 0 auto; box-sizing: border-box; font-size: 36px; color: #111111; background-image: url(jpg_template8_bg.png);}");
        } else {
            html.append(".main { overflow: hidden; padding: 0 30px 90px 30px; background-size: 32px 32px; background-color: #FCE211; max-width: ")
                .append(800)
                .append("px; margin: 0 auto; box-sizing: border-box; font-size: 36px; color: #111111; background-image: url(jpg_template8_bg.png);}");
        }
        html.append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: 1; -webkit-box-orient: vertical; }")
            .append(".header { position: relative; padding-top: 96px; padding-bottom: 60px; padding-left: 35px; padding-right: 30px; display: flex; align-items: center; justify-content: space-between; }");
        // With footer text, the header row is split 55%/45% between avatar/name and logo/footer.
        // With an empty footer, the left side may use the full width.
        if (!TextUtils.isEmpty(Exporter.getFooter())) {
            html.append(".header .header-item-left { display: flex; align-items: center; max-width: 55%; }")
                .append(".header .header-item-right { display: flex; align-items: center; max-width: 45%; }");
        } else {
            html.append(".header .header-item-left { display: flex; align-items: center; max-width: 100%; }")
                .append(".header .header-item-right { display: flex; align-items: center; max-width: 0%; }");
        }
        html.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;}")
            .append(".header .username { color: #B29C3F; font-size: 30px; padding-left: 10px; }")
            .append(".header .logo { width: 40px; height: 40px;}.header .renbevio { color: #B29C3F; font-size: 20px; padding-left: 10px; }");
        // .no-header replaces the header with a 90px top margin, and .btoom-header styles the
        // centred footer line appended by documentEnd. Both are only needed in the no-header
        // layout.
        if (ReadingSettings.getInstance().avatarWhenExport != 0) {
            html.append(".no-header { margin-top: 90px;}.btoom-header {display: flex; align-items: center; justify-content: center; line-height: 40px; padding-top: 20px; margin-bottom: 40px;}.btoom-header .logo { width: 40px; height: 40px;}.btoom-header .renbevio {color: #B29C3F; font-size: 20px; padding-left: 10px; max-width: 80%;}");
        }
        // Headings h1 to h3 use a negative left margin with equal left padding, which extends
        // their background image 20px (12px for h3) to the left while the text stays put. ::before
        // paints a white strip as wide as the right padding over the image's right end, and
        // ::after lays a white 50px band behind the text.
        html.append("main { background-color: #fff; position: relative; padding: 45px 55px; border-radius: 30px; margin-bottom: 38px; box-shadow: 0 8px 10px #0000001a;}")
            .append("s {color: #AEAC9B;}.marked { background: #FFF6CA; display: inline; padding: 5px 0;}")
            .append("code {color: #1F8A7F; font-family:'Source Code Pro', system-ui;}img { max-width: 100%; vertical-align: sub; position: relative; z-index: 1;}")
            .append(".imgbox {position: relative;}")
            .append(".imgbox::before { position: absolute; content: \"\"; top: -5px; left: -10px; height: 60px; width: 98%; background-image: url(jpg_template8_imgline.png);}")
            .append(".imgbox::after { position: absolute; content: \"\"; bottom: -10px; right: -10px; height: 60px; width: 98%; background-image: url(jpg_template8_imgline2.png);}")
            .append("a { color: #E0C317; word-break: break-word; }h1, h2, h3, h4, h5, h6 {overflow:hidden; color: #665F40;font-weight: bold; position: relative; z-index: 1; word-break: break-word;}")
            .append("h1 {background-position-y: -1px; margin-bottom: 42px; margin-left: -20px; padding: 0 10px 0 20px; font-size: 60px; line-height: 90px; background-image: url(jpg_template8_h1.png);}")
            .append("h1::before { position: absolute; content: \"\"; width: 10px; right: 0; top: 0; bottom: 0; background-color: #fff;}")
            .append("h1::after { position: absolute; content: \"\"; width: -webkit-fill-available; bottom: 0px; z-index: -1; height: 50px; margin-left: 20px; background-color: #fff;}h1:empty { padding: 36px; }")
            .append("h2 {background-position-y: -1px; margin-bottom: 40px; margin-left: -20px; padding: 0 30px 0 20px; font-size: 48px; line-height: 74px; z-index: 1; background-image: url(jpg_template8_h2.png);}")
            .append("h2::before { position: absolute; content: \"\"; width: 30px; right: 0; top: 0; bottom: 0; background-color: #fff;}")
            .append("h2::after { position: absolute; content: \"\"; width: -webkit-fill-available; bottom: 0px; z-index: -1; height: 50px; margin-left: 20px; background-color: #fff;}")
            .append("h3 {background-position-y: -1px; color: #9B893E; margin-bottom: 40px; margin-left: -12px; padding: 0 25px 0 12px; font-size: 42px; line-height: 68px; background-image: url(jpg_template8_h3.png);}")
            .append("h3::before { position: absolute; content: \"\"; width: 25px; right: 0; top: 0; bottom: 0; background-color: #fff;}")
            .append("h3::after { position: absolute; content: \"\"; width: -webkit-fill-available; bottom: 0px; z-index: -1; height: 50px; margin-left: 12px; background-color: #fff;}")
            .append("h4 { font-size: 36px; line-height: 62px; padding-bottom: 20px;color: #9B893E;}h5 { font-size: 36px; line-height: 62px; padding-bottom: 20px;color: #9B893E;}h6 { font-size: 36px; line-height: 62px; padding-bottom: 20px;color: #9B893E;}ol { list-style-type: none; margin: 36px 0; }")
            .append("ol > li { display: flex; align-items: baseline; }ol > li > p:first-child { min-width: 58px;margin: 0 20px 0 0;text-align: right; position: relative;}")
            .append("ol > li > p:first-child::after { position: absolute; content: \"\"; left: 3px; bottom: 3px; right: 0px; height: 6px; background-image: url(jpg_template8_olbg.png);}")
            .append("ol > li > p:first-child >span { padding: 0 10px; display: inline-block; white-space: nowrap; min-width: 22px; height: 42px; line-height: 42px; color: #938961; text-align: center; font-size: 36px;}")
            .append("ol > li > p, ol li img { margin: 0; vertical-align: baseline;}.first_ul {margin-bottom: 48px;}")
            .append("ul { list-style-type: disc; padding-left: 40px; position: relative; line-height: 60px;}ul ul::before { content: \"\"; position: absolute; left: -25px; top: 0; bottom: 0; height: 100%; width: 2px; background:#e0d194; }")
            .append("ul li { color:#e0d194; }ul li p { color: #111111; margin-bottom: 0; }")
            .append("blockquote { background: #FCF5D6; border-radius: 20px; padding: 30px 30px 30px 50px; margin: 48px 0; position: relative; border: 1px solid #EEE5BF; }")
            .append("blockquote::before { position: absolute; content: \"\u201c\"; color: #E1D8B0; top: 20px; left: 8px; font-size: 50px; font-family:'Source Code Pro', system-ui;}")
            .append("blockquote p { margin-bottom: 0; }pre code { white-space: pre-wrap; word-break: break-all; display: block; background: #DEEFE9; border-radius: 20px; margin: 48px 0; padding: 30px; color: #1F897F; border: 1px solid #B5DECE; font-family:'Source Code Pro', system-ui;}")
            .append("pre code p { margin-bottom: 0; font-family:'Source Code Pro', system-ui;}hr { position: relative; margin: 48px 0; border: none; width: 740px; height: 5px; right: 0; left: -50%; margin-left: 260px; background-color: #FCE211;}")
            .append("table { width: 100%; border-collapse: collapse; margin: 48px 0; background: white;  overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.1); border: 1px solid #EEE5BF;line-height: 60px;}")
            .append("th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; text-align: left; border-bottom: 2px solid #EEE5BF; border-right: 2px solid #EEE5BF; height: 60px; }")
            .append("th:last-child, td:last-child { border-right: none; }")
            .append("th { background-color: #FCE211; color: #111111; font-weight: bold; }")
            .append("tr:last-child td { border-bottom: none; }")
            .append("tr:nth-child(even) { background-color: #FFFDF8; }")
            .append("tr:nth-child(even) th { background-color: #FCE211; color: #111111; }")
            .append("tr th:first-child, tr td:first-child { min-width: 60px; }")
            .append("::-webkit-scrollbar { display: none; }@font-face {font-family:\"Source Code Pro\";src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");font-weight:normal;font-style:normal;}")
            .append("</style></head><body><div class=\"main\">");
        // The header holds the avatar and the name from ImageRenderer.getHtmlEscapedName(). The
        // logo and footer are shown on the right only when there is footer text.
        if (ReadingSettings.getInstance().avatarWhenExport == 0) {
            html.append("<div class=\"header\">")
                .append("<div class=\"header-item-left\">")
                .append("<img class=\"avatar\" src=\"").append(getAvatarUrl()).append("\"/>")
                .append("<span class=\"username ellipsis1\">").append(ImageRenderer.getHtmlEscapedName()).append("</span>")
                .append("</div>");
            if (!TextUtils.isEmpty(Exporter.getFooter())) {
                html.append("<div class=\"header-item-right\">")
                    .append("<img class=\"logo\" src=\"").append(getLogoFileName()).append("\"/><span class=\"renbevio ellipsis1\">").append(Exporter.getFooter()).append("</span>")
                    .append("</div>");
            }
            html.append("</div>");
        } else {
            // Empty placeholder whose margin-top takes the place of the header.
            html.append("<div class=\"no-header\"></div>");
        }
        // processText checks whether a <main> directly follows this marker to decide if the
        // leading content needs its own card.
        html.append("<!--main_start-->");
        return html.toString();
    }

    @Override
    public final String documentEnd() {
        StringBuilder html = new StringBuilder();
        // processText turns this marker into </main> when no level-1 heading exists, and otherwise
        // leaves it as an HTML comment.
        html.append("<!--main_end-->");
        // Closes the last card. Without any level-1 heading, mainOpen is still false and
        // processText supplies the closing tag from the end marker instead.
        if (mainOpen) {
            html.append("</main>");
        }
        // In the no-header layout, the logo and footer appear here below all cards, provided there
        // is footer text.
        if (ReadingSettings.getInstance().avatarWhenExport != 0 && Exporter.getFooter().length() > 0) {
            html.append("<p class=\"btoom-header\"><img class=\"logo\" src=\"").append(getLogoFileName()).append("\"/>")
                .append("<span class=\"renbevio ellipsis1\">").append(Exporter.getFooter()).append("</span></p>");
        }
        html.append("</div></body></html>");
        return html.toString();
    }

    @Override
    public final int getImageMaxWidth(String type) {
        // Images inside quotes and code blocks are limited to 548px instead of 630px, since those
        // blocks add padding and a border inside the card.
        if ("quote".equals(type) || "codeblock".equals(type)) {
            return 548;
        }
        return 630;
    }

    @Override
    public final String headingStart(int level) {
        // Example: the first headingStart(1) returns "<main><h1>" and each later one
        // "</main><main><h1>". Other levels return only the opening tag, and headingEnd adds
        // nothing but the closing tag because the card stays open for the text that follows.
        String result = "<h" + level + ">";
        if (level == 1) {
            result = "<main>" + result;
            if (mainOpen) {
                result = "</main>" + result;
            }
            mainOpen = true;
        }
        return result;
    }

    @Override
    public final String headingEnd(int level) {
        return "</h" + level + ">";
    }

    @Override
    public final String processText(String html) {
        // Skipped when the first card starts right at the start marker. Otherwise,
        // "<!--main_start-->intro<main><h1>A</h1>body<!--main_end--></main>" becomes
        // "<main>intro</main><main><h1>A</h1>body<!--main_end--></main>".
        if (!html.contains("<!--main_start--><main>")) {
            boolean mainAdded = false;
            // The first "<main" comes from headingStart(1), and the leading card is closed just
            // before it. This must happen before the start marker turns into <main>, or indexOf
            // would find that new tag instead.
            if (html.contains("<main")) {
                int mainStart = html.indexOf("<main");
                // 在 main 标签前插入 </main>
                if (mainStart >= 0) {
                    StringBuilder sb = new StringBuilder(html);
                    sb.insert(mainStart, "</main>");
                    html = sb.toString();
                    mainAdded = true;
                }
            }
            html = html.replace("<!--main_start-->", "<main>");
            // With no level-1 heading, mainOpen stayed false and documentEnd emitted no closing
            // tag, so the end marker becomes the one that closes the leading card.
            if (!mainAdded) {
                html = html.replace("<!--main_end-->", "</main>");
            }
            // 列表紧跟在 main 开头时加上 padding-top:36px;
            html = html.replace("<main><ul>", "<main><ul style=\"padding-top:36px;\">");
        }
        // Input whose first card already starts at the marker is returned unchanged.
        return html;
    }

    /**
     * Passes the WebView and i unchanged to the ShareCardTemplate constructor.
     */
    public HtmlTemplate8(WebView view, int i) {
        super(view, i);
    }
}

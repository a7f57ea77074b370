/*
 * Produces the HTML for template 6 exports at an 800px width. documentStart writes the stylesheet,
 * the page wrapper and an optional avatar/name header, and documentEnd closes the page with an
 * optional footer line. The heading methods split the body into white cards: each level-1 heading
 * sits between cards and is followed by a new main/article pair, and mainOpen records whether the
 * previous card must be closed first. documentStart and documentEnd leave the markers
 * <!--main_start--> and <!--main_end-->, which processText later rewrites so that content before
 * the first level-1 heading also gets its own card. The layout switches on ReadingSettings
 * avatarWhenExport and on whether Exporter.getFooter() is empty.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import app.sync.ReadingSettings;

/**
 * Template 6 HTML 模板。
 */
public final class HtmlTemplate6 extends DocumentTemplate {

    /**
     * True while a <main><article> card opened by headingEnd(1) is still open. headingStart(1) and
     * documentEnd read it to decide whether to emit the closing tags first. It starts false, so
     * the first level-1 heading closes nothing.
     */
    public boolean mainOpen;

    /**
     * Image file used as the logo beside the footer text, both in the top header and in the bottom
     * footer line.
     */
    @Override
    public final String getLogoFileName() {
        return "jpg_template6_logo.png";
    }

    @Override
    public final String documentStart() {
        // The page is laid out for an 800px viewport, and the max-width of .main uses the same 800
        // so the content column matches the viewport.
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=")
            .append(800)
            .append(", initial-scale=1, maximum-scale=1\"/><style>body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; font-family:system-ui;}p { margin-bottom: 48px; line-height: 60px;overflow-wrap: break-word;}p > img {margin-bottom:36px;}");
        // When avatarWhenExport is non-zero, no top header is drawn and the footer moves to the
        // bottom line added by documentEnd. The wrapper then keeps only 1px of bottom padding
        // instead of 90px.
        if (ReadingSettings.getInstance().avatarWhenExport != 0) {
            html.append(".main { overflow: hidden; position: relative; padding: 0 30px 1px 30px; max-width: ")
                .append(800)
                .append("px; margin: 0 auto; box-sizing: border-box; font-size: 36px; color: #435D60; }");
        } else {
            html.append(".main { overflow: hidden; position: relative; padding: 0 30px 90px 30px; max-width: ")
                .append(800)
                .append("px; margin: 0 auto; box-sizing: border-box; font-size: 36px; color: #435D60; }");
        }
        // The ::before layer covers the whole wrapper with the background image, while ::after
        // draws the 663px-tall head image across the top. .header and the cards use z-index 1 so
        // they sit above both layers.
        html.append(".main::before { position: absolute; content: \"\"; z-index: 0; left: 0; right: 0; top: 0; bottom: 0;  background-image: url(jpg_template6_bg.png);}")
            .append(".main::after { position: absolute; content: \"\"; left: 0; top: 0; width: ").append(800).append("px; height: 663px; background-repeat: no-repeat;  background-image: url(jpg_template6_head.png);}")
            .append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: 1; -webkit-box-orient: vertical; }")
            .append(".header { position: relative; z-index: 1; padding: 96px 30px 55px 35px; display: flex; align-items: center; justify-content: space-between;}");
        // With footer text, the header row is split 55%/45% between the avatar/name side and the
        // logo/footer side. With an empty footer, the left side may take the full width and the
        // right side gets none.
        if (!TextUtils.isEmpty(Exporter.getFooter())) {
            html.append(".header .header-item-left { display: flex; align-items: center; max-width: 55%; }")
                .append(".header .header-item-right { display: flex; align-items: center; max-width: 45%; }");
        } else {
            html.append(".header .header-item-left { display: flex; align-items: center; max-width: 100%; }")
                .append(".header .header-item-right { display: flex; align-items: center; max-width: 0%; }");
        }
        html.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;}")
            .append(".header .username { color: #6A9599; font-size: 30px; padding-left: 10px; }")
            .append(".header .logo { width: 40px; height: 40px;}.header .renbevio { color: #6A9599; font-size: 20px; padding-left: 10px; }");
        // .no-header pushes content down by 160px in place of the missing header, and
        // .btoom-header styles the centred logo-and-footer line that documentEnd appends. Both are
        // only needed in the no-header layout.
        if (ReadingSettings.getInstance().avatarWhenExport != 0) {
            html.append(".no-header { padding-top: 160px;}.btoom-header { position: relative; display: flex; align-items: center; justify-content: center; line-height: 40px; padding-top: 20px; margin-bottom: 40px;}.btoom-header .logo { width: 40px; height: 40px;}.btoom-header .renbevio {color: #7FB1B5; font-size: 20px; padding-left: 10px; max-width: 80%;}");
        }
        // Several rules reach past article's 45px left and 40px right padding with negative
        // margins (h2 -77px, ol > li -45px, .img-block -45px/-40px), so those blocks extend beyond
        // the text column toward the card edge.
        html.append("main { background-color: #FFFFFF; box-shadow: 0px 8px 8px 0px rgba(71,147,153,0.2); position: relative; z-index: 1; padding: 30px 20px; margin: 30px 0px 38px;}")
            .append("article {background-color: #F2F2F2; padding: 26px 40px 1px 45px;}")
            .append("s {color: #B4B8BB;}.marked { background: #D1E3E3; display: inline; padding: 5px 0;}")
            .append("code {color: #1F8A7F; font-family:'Source Code Pro', system-ui;}img { max-width: 100%; vertical-align: sub;}")
            .append(".img-block {margin-left: -45px; margin-right: -40px;}")
            .append("a { color: #85BDC5; word-break: break-word; }h1, h2, h3, h4, h5, h6 { color: #6CA2A3;font-weight: bold; position: relative; }")
            .append("h1 { color: #498789; font-size: 70px; line-height: 96px; margin: 0 0 17px; padding: 0 30px; z-index: 1;}")
            .append("h2 { font-size: 48px; line-height: 74px; z-index: 1; margin-bottom: 45px; color: #FFFFFF; background-color: #7FB1B5; margin-left: -77px; padding: 15px 15px 15px 45px;}")
            .append("h2::before {position: absolute; content: \"\"; top: -30px; right: 0; left: 12; width: 720px; height: 30px; background-color: #fff; z-index: 0;}")
            .append("h2::after {position: absolute; content: \"\"; top: 0; right: -40px; bottom: 0; width: 40px; height: 50%; background-color: #fff; z-index: 0;}")
            .append("h3 { font-size: 42px; line-height: 68px; padding-bottom: 20px;}")
            .append("h3::before {position: absolute; content: \"\"; top: 20px; left: -45px; width: 27px; height: 30px; background-color: #99C6CC; }")
            .append("h4 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}h5 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}h6 { font-size: 36px; line-height: 62px; padding-bottom: 20px;}ol { list-style-type: none; margin: 36px 0; }")
            .append("ol > li { display: flex; align-items: baseline; margin-left: -45px;}ol > li > p:first-child { min-width: 90px;margin: 0 20px 0 0;text-align: right; }")
            .append("ol > li > p:first-child > span { position: relative; padding: 0 10px; display: inline-block; white-space: nowrap; width: 80px; height: 42px; line-height: 42px; background-color: #99C6CC; color: #fff; text-align: right; font-size: 36px;}")
            .append("ol > li > p, ol li img { margin: 0; vertical-align: baseline;}.first_ul {margin-bottom: 48px;}")
            .append("ul { list-style-type: disc; padding-left: 40px; position: relative; line-height: 60px;}ul ul::before { content: \"\"; position: absolute; left: -21px; top: 0; bottom: 0; height: 100%; width: 2px; background:#7FB1B5; }")
            .append("ul li { color:#7FB1B5; }ul li p { color: #435D60; margin-bottom: 0; }")
            .append("blockquote { background: #DFF2F2; border-radius: 20px; padding: 30px 30px 30px 50px; margin: 48px 0; position: relative; border: 1px solid #A9D3D1; }")
            .append("blockquote::before { position: absolute; content: \"\u201c\"; color: #99C5CC; top: 20px; left: 8px; font-size: 50px; font-family:'Source Code Pro', system-ui;}")
            .append("blockquote p { margin-bottom: 0;}pre code { white-space: pre-wrap; word-break: break-all; display: block; background: #DEEFE9; border-radius: 20px; margin: 48px 0; padding: 30px; color: #1F897F; border: 1px solid #B0DCCC; font-family:'Source Code Pro', system-ui;}")
            .append("pre code p { margin-bottom: 0; font-family:'Source Code Pro', system-ui;}hr { position: relative; margin: 48px 0; border: none; width: 740px; height: 83px; right: 0; left: -65px; background-image: url(jpg_template6_hr.png);}")
            .append("table { width: 100%; border-collapse: collapse; margin: 48px 0; background: white; overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.1); border: 1px solid #A9D3D1;line-height: 60px;}")
            .append("th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; text-align: left; border-bottom: 2px solid #A9D3D1; border-right: 2px solid #A9D3D1; height: 60px; }")
            .append("th:last-child, td:last-child { border-right: none; }")
            .append("th { background-color: #7FB1B5; color: white; font-weight: bold; }")
            .append("tr:last-child td { border-bottom: none; }")
            .append("tr:nth-child(even) { background-color: #F9FCFC; }")
            .append("tr:nth-child(even) th { background-color: #7FB1B5; color: white; }")
            .append("tr th:first-child, tr td:first-child { min-width: 60px; }")
            .append("::-webkit-scrollbar { display: none; }@font-face {font-family:\"Source Code Pro\";src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");font-weight:normal;font-style:normal;}")
            .append("</style></head><body><div class=\"main\">");
        // The header holds the avatar image and the name from ImageRenderer.getHtmlEscapedName().
        // The logo and footer are added on the right only when the footer text is non-empty.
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
            // Empty placeholder whose CSS padding-top stands in for the header height.
            html.append("<div class=\"no-header\"></div>");
        }
        // Marker left in the output for processText, which decides from what follows it whether
        // the leading content needs its own card.
        html.append("<!--main_start-->");
        return html.toString();
    }

    @Override
    public final String documentEnd() {
        StringBuilder html = new StringBuilder();
        // Matching end marker. processText replaces it with the card's closing tags when no
        // level-1 heading exists, and otherwise leaves it in place as an HTML comment.
        html.append("<!--main_end-->");
        // Closes the card opened after the last level-1 heading. If the document had no level-1
        // heading, this stays false and the closing tags come from processText instead.
        if (mainOpen) {
            html.append("</article></main>");
        }
        // In the no-header layout, the logo and footer move here, below all cards, provided there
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
        // Images inside quotes and code blocks get a narrower limit (530 instead of 595), since
        // those blocks add their own padding inside the article.
        if ("quote".equals(type) || "codeblock".equals(type)) {
            return 530;
        }
        return 595;
    }

    @Override
    public final String headingStart(int level) {
        // Example for level 1 with a card open: the result is "</article></main><h1>" and mainOpen
        // is cleared, so the new heading stands between cards. Other levels return only the
        // opening tag.
        String result = "<h" + level + ">";
        if (level == 1 && mainOpen) {
            result = "</article></main>" + result;
            mainOpen = false;
        }
        return result;
    }

    @Override
    public final String headingEnd(int level) {
        String result = "</h" + level + ">";
        // A fresh card opens after each level-1 heading, e.g. headingEnd(1) returns
        // "</h1><main><article>". The next headingStart(1), or documentEnd, closes it later.
        if (level == 1) {
            result += "<main><article>";
            mainOpen = true;
        }
        return result;
    }

    @Override
    public final String processText(String html) {
        // Skipped when a level-1 heading comes right after the start marker, because headingEnd
        // already opened a card for everything after it. Otherwise,
        // "<!--main_start-->intro<h1>A</h1><main><article>body<!--main_end--></article></main>"
        // becomes
        // "<h1></h1><main><article>intro</article></main><h1>A</h1><main><article>body<!--main_end--></article></main>".
        if (!html.contains("<!--main_start--><h1>")) {
            boolean h1Added = false;
            // The leading card is closed right before the first level-1 heading. This insertion
            // must happen before the start marker is replaced, or indexOf would find the empty
            // <h1></h1> added there.
            if (html.contains("<h1")) {
                int h1Start = html.indexOf("<h1");
                // 在 h1 标签前插入 </article></main>
                if (h1Start >= 0) {
                    StringBuilder sb = new StringBuilder(html);
                    sb.insert(h1Start, "</article></main>");
                    html = sb.toString();
                    h1Added = true;
                }
            }
            // 第一条单独成main
            html = html.replace("<!--main_start-->", "<h1></h1><main><article>");
            // Without any level-1 heading, mainOpen was never set, so documentEnd emitted no
            // closing tags and the end marker must close the leading card. When a heading exists,
            // the closing tags are already in place and the marker stays.
            if (!h1Added) {
                html = html.replace("<!--main_end-->", "</article></main>");
            }
            // 列表紧跟在 main 开头时加上 padding-top:36px;
            html = html.replace("<main><article><ul>", "<main><article><ul style=\"padding-top:36px;\">");
        }
        // Input that already starts with a level-1 heading is returned unchanged.
        return html;
    }

    /**
     * Passes the WebView and i unchanged to the DocumentTemplate constructor.
     */
    public HtmlTemplate6(WebView view, int i) {
        super(view, i);
    }
}

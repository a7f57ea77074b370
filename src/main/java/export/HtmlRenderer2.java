/*
 * Produces the HTML shell for an exported document: documentStart builds the head with all CSS and
 * an optional avatar header, the list-item methods emit markup that this CSS styles, and
 * processText later wraps the body in a padded block. documentStart reads the ReadingSettings
 * singleton for the font name, the font lists and the avatarWhenExport flag, and reads
 * Exporter.getFooter for the header's right side. The same flag and footer decide both which CSS
 * rules are written and whether the matching header markup is written. Its output ends with a
 * main_start marker that processText replaces, so processText only adds the block when its input
 * carries that marker. Pixel sizes throughout assume the 800-pixel viewport set in the head.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import app.sync.ReadingSettings;

public final class HtmlRenderer2 extends DocumentTemplate {

    /**
     * Every call rebuilds the whole string from the current singleton settings, so a changed font
     * or header flag shows up on the next call; nothing is cached.
     */
    @Override
    public final String documentStart() {
        StringBuilder s = new StringBuilder();
        // The fixed viewport width of 800 makes every pixel size below lay out against an
        // 800-pixel page whatever the device width, and maximum-scale=1 stops zooming.
        s.append("<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=800, initial-scale=1, maximum-scale=1\"/><style>");
        // Colours are CSS variables on :root, read through var() by .main, s, i, b, .marked, code,
        // a, the headings and the list markers below, so one edit here restyles all of them.
        s.append(":root {");
        s.append("--renbevio-color-bg: RGB(252,252,252);  /* 全局背景色 */");
        s.append("--renbevio-color-text: #303030; /* 全局字体颜色 */");
        s.append("--renbevio-color-strike: #c0bebe; /* 删除线颜色 */");
        s.append("--renbevio-color-italic: #dc9c0a; /* 斜体颜色 */");
        s.append("--renbevio-color-bold: #bd387d; /* 粗体颜色 */");
        s.append("--renbevio-color-marked-bg: #fffadc; /* 标记背景色 */");
        s.append("--renbevio-color-code-text: #118c7c; /* 代码块字体颜色 */");
        s.append("--renbevio-color-code-bg: #e1f2ec; /* 代码块背景色 */");
        s.append("--renbevio-color-link-text: #008ec6; /* 链接字体颜色 */");
        s.append("--renbevio-color-title-text: #008ec6; /* 标题字体颜色 */");
        s.append("--renbevio-color-ol-text: #008ec6; /* 有序列表(标记)字体颜色 */");
        s.append("--renbevio-color-ul-text: #666; /* 无序列表(标记)字体颜色 */");
        s.append("--renbevio-color-ul-line: #e8e8e8; /* 无序列表(竖线)颜色 */");
        s.append("}");
        // The chosen font name comes first in the stack; when no face by that name is available,
        // system-ui is used instead.
        s.append(
                "body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; font-family: '")
                .append(ReadingSettings.getInstance().fontName).append("',system-ui;}");
        s.append("::-webkit-scrollbar { display: none;}");
        // This .header rule is the base; in the avatar layout a later .header rule of equal
        // specificity overrides its display and padding.
        s.append(
                "p { margin-bottom: 48px; line-height: 60px; overflow-wrap: break-word; }p > img {margin-bottom:36px;}")
                .append(".header { font-size: 0; padding: 90px 20px 30px 20px; overflow: hidden; position: relative; "
                        + "}");
        // A non-zero avatarWhenExport selects the layout without the avatar header, where .main
        // gets 40px of top padding, footer classes are defined and the header markup further down
        // is skipped. Zero selects the flex header with the avatar on the left and the footer on
        // the right.
        if (ReadingSettings.getInstance().avatarWhenExport != 0) {
            s.append(
                            ".main {padding: 40px 39px 0 39px; background-color: var(--renbevio-color-bg); color: var(--renbevio-color-text);}")
                    .append(
                            ".header::after { position: absolute; content: ''; left: 0; right: 0; bottom: 0; width: 100%; background-color: #ccc; height: 1px; }")
                    .append(
                            ".footer {display: flex; align-items: center; justify-content: center; padding: 56px 65px 40px;}")
                    .append(".renbevio2 { color: #b4b2aa; font-size: 24px; padding-left: 12px; vertical-align: middle; max-width: 660px; display: inline-block; overflow:hidden; white-space: nowrap; text-overflow: ellipsis; -o-text-overflow:ellipsis;}");
        } else {
            s.append(
                            ".main {padding: 0 39px; background-color: var(--renbevio-color-bg); color: var(--renbevio-color-text);}")
                    .append(
                            ".header::after { position: absolute; content: ''; left: 0; right: 0; bottom: 0; width: 100%; background-color: #ccc; height: 1px; }")
                    .append(
                            ".header { display: flex; align-items: center; justify-content: space-between; padding: 90px 20px 30px 20px; position: relative; }");
            // With a footer the header splits 55% left and 45% right; without one the left side
            // takes 100% and the right 0%, which matches the right div not being written further
            // down.
            if (!TextUtils.isEmpty(Exporter.getFooter())) {
                s.append(
                                ".header .left { display: flex; align-items: center; max-width: 55%;}.header .right { display: flex; align-items: center; max-width: 45%;}")
                        .append(
                                ".avatar { width: 56px; height: 56px; min-width:56px; vertical-align: middle; border-radius: 50%;}.username { color: #000; font-size: 30px; padding-left: 12px; vertical-align: middle;}.renbevio {color: #b4b2aa; font-size: 24px; padding-left: 12px; vertical-align: middle;}");
            } else {
                s.append(
                                ".header .left { display: flex; align-items: center; max-width: 100%;}.header .right { display: flex; align-items: center; max-width: 0%;}")
                        .append(
                                ".avatar { width: 56px; height: 56px; min-width:56px; vertical-align: middle; border-radius: 50%;}.username { color: #000; font-size: 30px; padding-left: 12px; vertical-align: middle;}.renbevio {color: #b4b2aa; font-size: 24px; padding-left: 12px; vertical-align: middle;}");
            }
        }


        // The rules from here on apply in both layouts.
        s.append(
                        ".logo {width: 42px; height: 42px; vertical-align: middle; }.ellipsis1 { overflow: hidden; text-overflow: "
                                + "ellipsis; display: -webkit-box; -webkit-line-clamp: 1; "
                                + "-webkit-box-orient: vertical; }")
                .append(
                        ".block { background-color: var(--renbevio-color-bg); padding: 2px 36px 36px 36px; font-size: 36px;"
                                + " line-height: 62px; color: #393939; word-break: break-word; }")
                .append(
                        ".btoom-header {display: flex; align-items: center; justify-content: center; line-height: 40px; padding-top: 20px; margin-bottom: 40px;}")
                .append(".btoom-header .logo { width: 40px; height: 40px;}")
                .append(
                        ".btoom-header .renbevio {color: #999; font-size: 20px; padding-left: 10px; max-width: 80%;}")
                .append("s { color: var(--renbevio-color-strike); }")
                .append("i { color: var(--renbevio-color-italic); }")
                .append("b { color: var(--renbevio-color-bold); font-weight: 500; }")
                .append(
                        ".marked { background: var(--renbevio-color-marked-bg); display: inline; padding: 6px 0;}")
                .append(
                        "code { color: var(--renbevio-color-code-text); background-color: var(--renbevio-color-code-bg); padding: 6px 0; font-family:'Source Code Pro', 'Menlo' }")
                .append("img {vertical-align: sub;}")
                .append("a { color: var(--renbevio-color-link-text); word-break: break-word; }")
                .append(
                        "h1, h2, h3, h4, h5, h6 { color: var(--renbevio-color-title-text); font-weight: 500; position: relative; font-size: 36px; line-height: 62px; margin-bottom: 48px; }")
                .append(
                        "h1::after, h2::after, h3::after, h4::after, h5::after, h6::after { position: absolute; top: 0; "
                                + "left: -35px; font-size: 20px; color: #c6c9ce; }")
                .append("h1 { margin: 48px 36px; }")
                .append("h1::after { content: 'H1'; }")
                .append("h2::after { content: 'H2'; }")
                .append("h3::after { content: 'H3'; }")
                .append("h4::after { content: 'H4'; }")
                .append("h5::after { content: 'H5'; }")
                .append("h6::after { content: 'H6'; }")
                .append("ol { list-style-type: none; margin: 36px 0;}")
                .append("ol > li { display: flex; align-items: baseline; }")
                .append(
                        "ol > li > p:first-child { min-width: 58px; margin: 0 20px 0 0; text-align: right; }"
                                + "ol > li > p:first-child >span { padding: 0 10px; display: inline-block; white-space: nowrap;"
                                + " min-width: 22px; height: 42px; line-height: 42px; color: var(--renbevio-color-ol-text); text-align: center; font-family:'Source Code Pro';}")
                .append("ol > li > p, ol li img { margin: 0; vertical-align: baseline; }")
                .append("ul { padding-left: 20px; margin-bottom: 48px; }")
                .append(
                        "ul ul { list-style-type: disc; padding-left: 40px; margin-bottom: 0px; position: relative; line-height:"
                                + " 60px;}")
                .append(
                        "ul ul::before { content: ''; position: absolute; left: -25px; top: 0; bottom: 0; height: 100%; width: 2px; "
                                + "background:var(--renbevio-color-ul-line); }")
                .append("ul li { color:var(--renbevio-color-ul-text); }")
                .append("ul li p { color: var(--renbevio-color-text); margin-bottom: 0; }")
                .append(
                        "blockquote { background: #dff0f9; border-radius: 16px; padding: 30px 30px 30px 50px; margin: 48px -36px; position: relative; border: 1px solid #dff0f9; color: #008dc3; }")
                .append(
                        "blockquote::before { position: absolute; content: '“'; color: #c6c9ce; top: 20px; left: 8px; font-size:"
                                + " 45px; font-family:'Source Code Pro';}")
                .append("blockquote p { margin-bottom: 0; margin-left:-14px; margin-right:4px;}")
                .append(
                        "pre code { white-space: pre-wrap; word-break: break-all; display: block; background: #DEEFE9; "
                                + "border-radius: 16px; margin: 48px -36px; padding: 30px; color: #1F897F; border: 1px solid "
                                + "#DEEFE9; font-family:'Source Code Pro', 'Menlo'}")
                .append("pre code p { margin: 0 5px; font-family:'Source Code Pro';}")
                .append(
                        "table { width: 100%; border-collapse: collapse; margin: 48px 0; background: white; overflow: hidden; "
                                + "border: 1px solid #dedede;line-height: 60px;}")
                .append(
                        "th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; text-align: left; border-bottom: 1px solid #dedede; border-right: "
                                + "1px solid #dedede; height: 60px; }")
                .append(
                        "th { background-color: #f5f5f5; color: #303030; font-weight: bold; }tr th:first-child, "
                                + "tr td:first-child { min-width: 60px; }")
                .append(
                        "hr { background-color:#ccc; height:1px; border:none; margin: 48px -36px;}");
        // A @font-face is declared only when the current font name is in fontNames, and the name
        // itself is used as the font file's URL, so it is resolved as a relative URL. Otherwise
        // only the family name in the body rule applies.
        if (ReadingSettings.getInstance()
                .fontNames.contains(ReadingSettings.getInstance().fontName)) {
            s.append(
                            "@font-face {font-family:\"")
                    .append(ReadingSettings.getInstance().fontName)
                    .append("\";")
                    .append("src: url(")
                    .append(ReadingSettings.getInstance().fontName).append(") format(\"truetype\");")
                    .append("font-weight:normal;")
                    .append("font-style:normal;}");
            // italicNames is looked up by font name and the result cast to String; a null or empty
            // value leaves only the normal face declared.
            String italic = (String) ReadingSettings.getInstance().italicNames.get(ReadingSettings.getInstance().fontName);
            if (!TextUtils.isEmpty(italic)) {
                s.append(
                                "@font-face {font-family:\"")
                        .append(ReadingSettings.getInstance().fontName)
                        .append("\";")
                        .append("src: url(")
                        .append(italic).append(") format(\"truetype\");")
                        .append("font-weight:normal;")
                        .append("font-style:italic;}");
            }
        }
        // Source Code Pro is always declared because the code, pre code, ordered-list number and
        // blockquote rules name it whatever font is chosen.
        s.append("@font-face {font-family:\"Source Code Pro\";")
                .append("src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");")
                .append("font-weight:normal;")
                .append("font-style:normal;}");
        // The main div opened here is not closed in this method.
        s.append("</style></head><body><div class=\"main\">");
        // Header markup is written only in the zero layout, whose CSS was emitted above. The user
        // name is HTML-escaped because it is inserted as element text.
        if (ReadingSettings.getInstance().avatarWhenExport == 0) {
            s.append("<div class=\"header\"><div class=\"left\"><img class=\"avatar\" src=\"").append(getAvatarUrl()).append("\"/><span class=\"username ellipsis1\">")
                    .append(getHtmlEscapedName())
                    .append("</span>")
                    .append("</div>");
            // The right side with logo and footer text appears only when the footer is non-empty,
            // the same test that sized the two columns in the CSS.
            if (!TextUtils.isEmpty(Exporter.getFooter())) {
                s.append("<div class=\"right\"><img class=\"logo\" src=\"powerby.png\"/><span class=\"renbevio ellipsis1\">")
                        .append(Exporter.getFooter())
                        .append("</span>")
                        .append("</div>");
            }
            s.append("</div>");
        }
        // processText replaces this marker with the block opening; text without it gets no block
        // wrapper.
        s.append("<!--main_start-->");
        return s.toString();
    }

    /**
     * For number 3 this yields "<li><p><span>3.</span></p><p>": the first paragraph holds the
     * number, set right-aligned in a 58px column by the ol > li > p:first-child rule, and the
     * second paragraph is left open for the item text.
     */
    @Override
    public final String openOrderedItem(final int number) {
        StringBuilder s = new StringBuilder();
        s.append("<li><p><span>").append(number).append(".</span></p><p>");
        return s.toString();
    }

    /**
     * An unordered item opens a single paragraph, which closeListItem's "</p></li>" closes.
     */
    @Override
    public final String openListItem() {
        return "<li><p>";
    }

    @Override
    public final String closeListItem() {
        return "</p></li>";
    }

    /**
     * Wraps the body in a .block div. If a heading does not come right after the start marker, a
     * closing tag is inserted before the first "<h1". That heading and everything after it fall
     * outside the block, and the end marker is left in place. Example:
     * "<!--main_start--><p>a</p><h1>T</h1>" becomes "<div>&nbsp;</div><div
     * class="block"><p>a</p></div><h1>T</h1>". Text already containing "<!--main_start--><h1>" is
     * returned unchanged.
     */
    @Override
    public final String processText(final String text) {
        String newText = text;
        boolean hasCustomLayout = false;
        if (!newText.contains("<!--main_start--><h1>")) {
            if (newText.contains("<h1")) {
                // indexOf finds the first "<h1", which also matches a tag that carries attributes.
                final int pos = newText.indexOf("<h1");
                if (pos >= 0) {
                    // substring(pos + 3) keeps everything after the three characters "<h1", so the
                    // tag's attributes and ">" survive; only the closing div is inserted in front.
                    newText =
                            newText.substring(0, pos)
                                    + "</div><h1"
                                    + newText.substring(pos + 3);
                    // Records that the block is already closed before the heading, so the end
                    // marker must not close it a second time.
                    hasCustomLayout = true;
                }
            }

            newText = newText.replace("<!--main_start-->", "<div>&nbsp;</div><div class=\"block\">");
            // With no heading the end marker becomes the block's closing tag; if that marker is
            // absent too, the block div stays open.
            if (!hasCustomLayout) {
                newText = newText.replace("<!--main_end-->", "</div>");
            }
            // A list that starts the block gets 36px of top padding, since .block's own top
            // padding is only 2px.
            newText =
                    newText.replace(
                            "<div class=\"block\"><ul>",
                            "<div class=\"block\"><ul style=\"padding-top:36px;\">");
        }

        return newText;
    }

    /**
     * 650 is the 800-pixel viewport minus the 39px .main padding and the 36px .block padding on
     * each side: 800 − 78 − 72 = 650. The type argument does not change it.
     */
    @Override
    public final int getImageMaxWidth(final String type) {
        return 650;
    }

    /**
     * textSize goes to DocumentTemplate unchanged.
     */
    public HtmlRenderer2(WebView renderer, int textSize) {
        super(renderer, textSize);
    }
}

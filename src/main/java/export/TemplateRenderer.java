/*
 * Builds the HTML and CSS fragments that ImageRenderer's hooks ask for when an exported page is
 * rendered, choosing between two visual layouts by the variant fixed at construction.
 * documentStart and documentEnd wrap the content: case 0 gives a header-and-main layout, and every
 * other value gives a lined-paper layout with horizontal gap bars. The smaller hooks return
 * per-element markup for headings, list items, paragraphs and image wrappers, and most of them use
 * their own markup only when variant is 1, deferring to the superclass otherwise. Output depends
 * on the shared ReadingSettings singleton (avatarWhenExport, fontName) and on
 * Exporter.getFooter(), both read afresh on each call. processText rewrites the <!--main_start-->
 * marker that documentStart's default branch places after the header.
 */
package export;

import android.text.TextUtils;
import android.webkit.WebView;

import co.renbevio.android.wm_Application;

import app.sync.ReadingSettings;
import app.sync.AccountManager;

import pro.renbevio.android.R;

/**
 * HTML/CSS for the image export templates: variant 0 uses the jpg_template assets,
 * any other variant the jpg_template3 assets.
 * Differences between variants are confined to override methods.
 */
public final class TemplateRenderer extends ImageRenderer {

    /**
     * Selects the template. documentStart and documentEnd switch on 0 against any other value,
     * while the hooks that test variant != 1 use their own markup only for exactly 1. A value such
     * as 2 therefore gets the default page shell but the superclass element fragments.
     */
    private final int variant;


    /**
     * Passes the WebView to the superclass and stores the variant, which is final, so one renderer
     * always emits one template.
     */
    public TemplateRenderer(WebView webView, int variant) {
        super(webView);
        this.variant = variant;
    }

    @Override
    public String processText(String text) {
        // Every variant except 1 returns the text unchanged.
        if (variant != 1) {
            return text;
        }
        // jpg_template3: insert a gap at the start of the content unless a gap and h1 already follow it
        if (ReadingSettings.getInstance().avatarWhenExport == 0) {
            // When avatarWhenExport is 0, headingStart(1) emits exactly this gap paragraph
            // followed by <h1>. Content that opens with a level-1 heading already has its gap and
            // is returned unchanged, marker included, so no second bar is stacked on top.
            if (text.contains("<!--main_start--><p class=\"gap\"><span></span></p><h1>")) {
                return text;
            }
            // String.replace swaps every occurrence and removes the marker, so a second call finds
            // nothing to replace. Example: "<!--main_start--><p>Hi</p>" becomes "<p
            // class="gap"><span></span></p><p>Hi</p>".
            return text.replace("<!--main_start-->", "<p class=\"gap\"><span></span></p>");
        } else {
            // Same check for the thin bar, which headingStart(1) emits when avatarWhenExport is
            // non-zero.
            if (text.contains("<!--main_start--><p class=\"gap_thin\"><span></span></p><h1>")) {
                return text;
            }
            return text.replace("<!--main_start-->", "<p class=\"gap_thin\"><span></span></p>");
        }
    }

    @Override
    public String imageSuffix(String prevType, boolean inList, boolean isListFirst, boolean isListLast, int indent, int listCounter) {
        // Other variants take the superclass suffix unchanged.
        if (variant != 1) {
            return super.imageSuffix(prevType, inList, isListFirst, isListLast, indent, listCounter);
        }
        // jpg_template3: close the paragraph that holds an image
        if ("list".equals(prevType) && inList) {
            return "";
        }
        // Ordered lists: the first item gets no suffix, and any later one falls through to the
        // underlined reopen at the end.
        if ("orderedlist".equals(prevType)) {
            if (isListFirst) {
                return "";
            }
        } else {
            // Neither "list" nor "orderedlist": a type other than "normal", or the first entry
            // inside a list, gets no suffix. Also reached by "list" with inList false, which is
            // not "normal" and so returns "".
            if (!"normal".equals(prevType) || inList && isListFirst) {
                return "";
            }
            if (isListFirst) {
                return "</p><p>";
            }
        }
        // Example: prevType "normal", inList false and isListFirst false reach this line, so the
        // image's paragraph is closed and a new underlined paragraph is opened for the text that
        // follows.
        return "</p><p class=\"underline\">";
    }

    @Override
    public String imagePrefix(String prevType, boolean inList, boolean isListFirst, boolean isListLast, int indent, int listCounter) {
        // Other variants take the superclass prefix unchanged.
        if (variant != 1) {
            return super.imagePrefix(prevType, inList, isListFirst, isListLast, indent, listCounter);
        }
        // jpg_template3: prefix image + new paragraph element
        if ("list".equals(prevType) && inList) {
            // Inside a bulleted list the image gets only a line break and no new paragraph.
            return "<br/>";
        }
        if ("orderedlist".equals(prevType)) {
            // Inside an ordered list the current paragraph is closed and a spaced one is opened,
            // with 10px of top padding and a line break before the image.
            if (inList) {
                return "</p><p style=\"margin-bottom:30px;padding-top:10px;\"><br/>";
            }
            // Only the two isListLast branches call prepareImageParagraph, and only they open a
            // <p> without closing one first.
            if (isListLast) {
                prepareImageParagraph();
                return "<p style=\"margin-bottom:30px;\">";
            }
        } else {
            // Same guard as in imageSuffix, so a type other than "normal", or the first entry in a
            // list, gets no prefix.
            if (!"normal".equals(prevType) || inList && isListFirst) {
                return "";
            }
            if (isListLast) {
                prepareImageParagraph();
                return "<p style=\"margin-bottom:30px;\">";
            }
        }
        // Default path: close whatever paragraph is open and open one with 30px bottom margin for
        // the image.
        return "</p><p style=\"margin-bottom:30px;\">";
    }

    @Override
    public String imageParagraphClass() {
        // "imgpara" matches the .imgpara rule in documentStart's default stylesheet, which sets
        // margin-bottom to 30px instead of the 60px used for other paragraphs.
        if (variant != 1) {
            return super.imageParagraphClass();
        }
        return "imgpara";
    }

    @Override
    public String paragraphClassFor(boolean inList, boolean isListFirst) {
        // The underline class is drawn by the .underline::before and ::after rules in the default
        // stylesheet.
        if (variant != 1) {
            return super.paragraphClassFor(inList, isListFirst);
        }
        // jpg_template3: underline only when neither flag is set
        return inList || isListFirst ? "" : "underline";
    }


    @Override
    public String openOrderedItem(int classIndex) {
        // Other variants use the superclass item opener.
        if (variant != 1) {
            return super.openOrderedItem(classIndex);
        }
        // jpg_template3: ol indent with underline
        if (classIndex < 10) {
            // The left margin grows by 20px at each decimal boundary of classIndex. Example: 7
            // gives 45px, 42 gives 65px, and 100 or more gives 85px. Any negative value also lands
            // in this first branch.
            return "<li style=\"margin-left:45px;\"><p class=\"underline\">";
        } else if (classIndex < 100) {
            return "<li style=\"margin-left:65px;\"><p class=\"underline\">";
        } else {
            return "<li style=\"margin-left:85px;\"><p class=\"underline\">";
        }
    }

    @Override
    public String listClassAttr(int depth) {
        // Only the outermost list (depth 0) gets first_ul, which the default stylesheet gives a
        // 60px bottom margin; nested lists get no class.
        if (variant != 1) {
            return super.listClassAttr(depth);
        }
        return depth == 0 ? "first_ul" : "";
    }

    @Override
    public String headingStart(int depth) {
        // Other variants use the superclass heading opener.
        if (variant != 1) {
            return super.headingStart(depth);
        }
        // jpg_template3: gap before each h1
        StringBuilder sb = new StringBuilder();
        // Only level 1 gets the bar, and it picks the same gap or gap_thin class that processText
        // looks for. Example: depth 2 yields just "<h2>".
        if (depth == 1) {
            if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                sb.append("<p class=\"gap\"><span></span></p>");
            } else {
                sb.append("<p class=\"gap_thin\"><span></span></p>");
            }
        }
        sb.append("<h").append(depth).append(">");
        return sb.toString();
    }

    @Override
    public String headingEnd(int depth) {
        // Other variants use the superclass closer.
        if (variant != 1) {
            return super.headingEnd(depth);
        }
        // jpg_template3: empty paragraph after heading
        return "</h" + depth + "><p></p>";
    }


    @Override
    public final String documentStart() {
        StringBuilder sb = new StringBuilder();

        // Case 0 ends with an open <main> that documentEnd case 0 closes. The default branch
        // leaves <div class="main"> open for documentEnd's default branch. Both methods switch on
        // the same final field, so the tags always pair up.
        switch (variant) {
            case 0: {
                sb.append("<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=800, initial-scale=1, maximum-scale=1\"/><style>");
                sb.append("body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0;}");

                // fontName is used as the family name with system-ui as the fallback. The
                // @font-face block further down declares it only when fontNames contains it, so
                // otherwise the standard CSS fallback to system-ui applies when the WebView has no
                // such family.
                sb.append("body { font-weight: 300; line-height: 1.7; color: #393939; font-size: 36px; font-family: \"").append(ReadingSettings.getInstance().fontName).append("\", system-ui; margin: 0px; overflow-wrap: break-word; background-attachment: fixed; background-image: url('jpg_template_bg.png');}");

                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append("main { padding: 40px 50px 115px 50px; box-sizing: border-box;}");
                } else {
                    sb.append("main { padding: 40px 50px 115px 50px; box-sizing: border-box;}");
                }

                sb.append("p { margin: 36px 0; }p > img {margin-bottom:36px;}");

                sb.append("h1, h2, h3 { font-weight: 400; font-family: \"").append(ReadingSettings.getInstance().fontName).append("\", system-ui;  margin: 36px 0; line-height: 1.4;}");
                sb.append("h4, h5, h6 { font-weight: 400; font-size: 36px; color: #4C94E4; font-family: \"").append(ReadingSettings.getInstance().fontName).append("\", system-ui; margin: 36px 0; line-height: 1.4;}");

                sb.append("h1 { font-size: 42px; color: #145CAC; }");
                sb.append("h2 { font-size: 39px; color: #2A78CF; }");
                sb.append("h3 { font-size: 36px; color: #4C94E4; }");

                sb.append("b { color: rgb(189, 56, 125); font-weight:300;}");
                sb.append("i { color: rgb(220, 156, 10);}");
                sb.append("s { color: #D2D2D2; }");
                sb.append("a { color: rgb(42, 140, 243); text-decoration: none; }");

                sb.append("hr {  margin: 36px 0; width: 100%; border: none; height: 2px; background-image: url(\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAUAAAADCAYAAABbNsX4AAAAAXNSR0IArs4c6QAAACJJREFUGFdj3L9/PgcDEnB0TPzBeOrolv/Igl9/vebEKggA32MQToI9exYAAAAASUVORK5CYII=\"); }");

                sb.append("ul {list-style-type: disc; padding-left: 40px; position: relative; }");
                sb.append("ul ul::before { content: \"\"; position: absolute; left: -21px; top: 0; bottom: 0; height: 100%; width: 2px; background: #b3d7fe; }");
                sb.append("ul li { color:#4c94e4; }");
                sb.append("ul li p { color: #393939; margin-bottom: 0; margin-top:0;}");

                sb.append("ol { list-style-type: none; margin: 36px 0; }");
                sb.append("ol > li { display: flex; align-items: baseline; }");
                sb.append("ol > li > p:first-child { min-width: 58px; margin-right: 20px; text-align: right; }");
                sb.append("ol > li > p:first-child > span { display: inline-block; color: #4c94e4; text-align: center; font-size: 36px; font-family: 'Source Code Pro';}");
                sb.append("ol > li > p { margin: 0; }");

                sb.append("blockquote { background: #DEF0F8; border: 1px solid #ACD6E9; border-radius: 20px; padding: 0 40px 0 60px; margin: 36px 0; position: relative; color: #393939; }");
                sb.append("pre code { white-space: pre-wrap; display: block; background: #E1F2EC; border: 1px solid #B0DCCC; border-radius: 20px; color: #1F8A7F; padding: 30px 45px; margin: 0; }");
                sb.append("pre p { margin: 0; }");
                sb.append("code {color:#2CB1AC;display: contents;font-family: \"Source Code Pro\";font-weight:normal;font-size:29px;}");
                sb.append(".marked { background-color: #FFF7A0; border-radius: 10px;}");

                sb.append("table {width: 100%; border-collapse: collapse; margin: 20px 0; background: white; border-radius: 8px; overflow: hidden; box-shadow: 0 1px 6px rgba(0,0,0,0.1);line-height: 60px;}");
                sb.append("th, td {padding: 12px 16px; font-size: 30px; text-align: left; border-bottom: 1px solid #e8e8e3; border-right: 1px solid #e8e8e3;word-break: break-word; height:60px;}");
                sb.append("th:last-child, td:last-child {border-right: none;}");
                sb.append("th {background-color: #f8f8f5; font-weight: 600;}");
                sb.append("tr:last-child td {border-bottom: none;}");
                sb.append("tr th:first-child, tr td:first-child { min-width: 60px; }");

                sb.append(".header { position: relative; }");
                sb.append(".bj_img { padding-left: 20px; width: 760px; height: 190px; }");
                sb.append(".footer .con { top: 0; }");
                sb.append(".header .con { position: absolute; bottom: 7px; left: 0; width: 100%; display: flex; padding: 0 60px; box-sizing: border-box; padding-bottom: 26px; line-height: 1.3; font-weight: normal; }");
                // A non-empty footer splits the header 50%/45% between the name and the footer
                // side. Without a footer the name side takes 95% and the right side 0%.
                if (!TextUtils.isEmpty(Exporter.getFooter())) {
                    sb.append(".header .con .left { width: 50%; display: flex; align-items: center; }");
                } else {
                    sb.append(".header .con .left { width: 95%; display: flex; align-items: center; }");
                }
                sb.append(".header .con .left span { padding-left: 13px; color: #000000; }.header .con .left img { width: 75px; height: 75px; border-radius: 50%; }");
                if (!TextUtils.isEmpty(Exporter.getFooter())) {
                    sb.append(".header .con .right { width: 45%; display: flex; align-items: center; justify-content: flex-end; margin-left: auto; }");
                } else {
                    sb.append(".header .con .right { width: 0%; display: flex; align-items: center; justify-content: flex-end; margin-left: auto; }");
                }
                sb.append(".header .con .right img { width: 38px; height: 38px; border-radius: 50%; }");
                // Only when the lang resource is "en" and the account is not subscribed does the
                // footer span get an explicit system-ui font.
                if (wm_Application.getResourceString(R.string.lang).equals("en") && !AccountManager.getInstance().isSubscribed()) {
                    sb.append(".header .con .right span {font-family:system-ui; white-space: nowrap; padding-left: 10px; color: #aaa394; font-size: 24px; line-height: 1.5; }");
                } else {
                    sb.append(".header .con .right span { white-space: nowrap; padding-left: 10px; color: #aaa394; font-size: 24px; line-height: 1.5; }");
                }

                sb.append(".ellipsis { overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: 2; -webkit-box-orient: vertical; }");

                sb.append("::-webkit-scrollbar {display: none; width: 0px; background: transparent;}");

                // 671px is the same limit that getImageMaxWidth returns for ordinary blocks in
                // variant 0.
                sb.append("main img {max-width:671px;}");

                //自定义字体项
                if (ReadingSettings.getInstance().fontNames.contains(ReadingSettings.getInstance().fontName)) {
                    // The family name doubles as the src URL, so the font file must be reachable
                    // relative to the page under exactly that name.
                    sb.append("@font-face {font-family:\"");
                    sb.append(ReadingSettings.getInstance().fontName);//字体名称
                    sb.append("\";");
                    sb.append("src: url(\"");
                    sb.append(ReadingSettings.getInstance().fontName);
                    sb.append("\") format(\"truetype\");");//字体格式
                    sb.append("font-weight:normal;font-style:normal;}");


                    //斜体
                    String italic = (String) ReadingSettings.getInstance().italicNames.get(ReadingSettings.getInstance().fontName);
                    // italicNames.get returns null for a missing key, which TextUtils.isEmpty
                    // treats as empty, so no italic face is declared. A non-String value would
                    // make the cast above throw ClassCastException. The italic face is registered
                    // under the same family with font-style italic, so <i> text in that font
                    // selects it.
                    if (!TextUtils.isEmpty(italic)) {
                        sb.append("@font-face {font-family:\"");
                        sb.append(ReadingSettings.getInstance().fontName);//字体名称
                        sb.append("\";");
                        sb.append("src: url(\"");
                        sb.append(italic);
                        sb.append("\") format(\"truetype\");");//字体格式
                        sb.append("font-weight:normal;font-style:italic;}");
                    }

                }
                // Declared unconditionally because the code rules and the ordered-list number
                // spans name this family.
                sb.append("@font-face {font-family:\"Source Code Pro\";src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");font-weight:normal;font-style:normal;}");//SourceCodePro-Regular.ttf

                // The .footer rule is emitted only when avatarWhenExport is non-zero, the same
                // condition under which documentEnd case 0 can output the footer div.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append(".footer {display: flex; align-items: center; justify-content: center; padding: 0px 65px 40px;}");
                }

                sb.append("</style></head><body>");

                // avatarWhenExport 0 puts the avatar, name and footer in a top header. Any other
                // value drops the header, and the footer moves to documentEnd.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                    sb.append("<header class=\"header\"><img class=\"bj_img\" src=\"jpg_template_cover.png\"><div class=\"con\"><div class=\"left\">");
                    // The name goes through getHtmlEscapedName, while the footer text below is
                    // appended as returned by Exporter.getFooter().
                    sb.append("<img src=\"").append(getAvatarUrl()).append("\">");
                    sb.append("<span class=\"ellipsis\">").append(getHtmlEscapedName()).append("</span></div>");

                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        sb.append("<div class=\"right\"><img src=\"powerby.png\"><span class=\"ellipsis\">").append(Exporter.getFooter()).append("</span></div></div></header>");
                    } else {
                        sb.append("<div class=\"right\"></div></div></header>");
                    }
                }

                // Left open; documentEnd case 0 closes it.
                sb.append("<main>");
                break;
            }
            default: {
                // Every non-zero variant builds the lined-paper layout.
                sb.append("<html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=800, initial-scale=1, maximum-scale=1\"/><style>");
                sb.append("body, p, ol, ul, li, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; font-family:system-ui;}");

                // The 70px line height here is shared by .underline, ol and ul, and the gap bars
                // are also 70px tall.
                sb.append("p { margin-bottom: 60px; line-height: 70px;box-sizing: border-box;overflow-wrap: break-word;}");
                sb.append(".imgpara {margin-bottom: 30px;}");


                // The two branches differ only in bottom padding, 1px with avatarWhenExport set
                // and 0px without.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append(".main {overflow:hidden; padding: 0 60px 1px 72px; background-color: #FFFCF5; max-width: 800px; margin: 0 auto; box-sizing: border-box;position: relative; font-size: 36px; color: #6B675B;}");
                } else {
                    sb.append(".main {overflow:hidden; padding: 0 60px 0px 72px; background-color: #FFFCF5; max-width: 800px; margin: 0 auto; box-sizing: border-box;position: relative; font-size: 36px; color: #6B675B;}");
                }


                // A 46px tinted strip with a right border runs down the left edge, inside the 72px
                // left padding of .main.
                sb.append(".main::before { position: absolute; content: ''; top: 0; left: 0; bottom: 0; width: 46px;  background-color: #fff9de; border-right: 1px solid #f5e9d4;}");
                sb.append(".ellipsis1 { overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: 1; -webkit-box-orient: vertical; }");
                sb.append(".header { padding-top: 96px; padding-bottom: 30px; display: flex; align-items: center; justify-content: space-between; }");
                // Without a footer the left item may take the full width and the right item none;
                // documentStart then omits the right item's markup as well.
                if (!TextUtils.isEmpty(Exporter.getFooter())) {
                    sb.append(".header .header-item-left { display: flex; align-items: center; max-width: 55%; }.header .header-item-right { display: flex; align-items: center; max-width: 45%; }");
                } else {
                    sb.append(".header .header-item-left { display: flex; align-items: center; max-width: 100%; }.header .header-item-right { display: flex; align-items: center; max-width: 0%; }");
                }
                sb.append(".header .avatar { width: 60px; height: 60px; border-radius: 50%;}");
                sb.append(".header .username { color: #6B685C; font-size: 30px; padding-left: 10px; }");

                sb.append(".header .logo { width: 40px; height: 40px;}");
                sb.append(".header .renbevio { color: #CEC8B6; font-size: 20px; padding-left: 10px; }");


                // These classes are emitted only for avatarWhenExport non-zero. That is the case
                // where documentStart writes the no-header spacer and documentEnd may write the
                // btoom-header footer.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    sb.append(".no-header {padding-top: 60px;}");
                    sb.append(".btoom-header {display: flex; align-items: center; justify-content: center; line-height: 40px; padding-top: 20px; margin-bottom: 40px;}");
                    sb.append(".btoom-header .logo { width: 40px; height: 40px;}");
                    sb.append(".btoom-header .renbevio {color: #CEC8B6; font-size: 20px; padding-left: 10px; max-width: 80%;}");
                }


                // The bar spans the whole page, not just the text column. ::before reaches 72px to
                // the left, matching .main's 72px left padding, and ::after reaches 60px to the
                // right, matching its 60px right padding. The span covers the 25px beside the left
                // strip.
                sb.append(".gap {background-color: #fff9de; height: 70px; width:100%;border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4; position: relative;box-sizing: border-box;}");
                sb.append(".gap::before {position: absolute; content: ''; left: -72px; top: -2px; width: 72px; height: 70px; border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;box-sizing: border-box;}");
                sb.append(".gap::after {position: absolute; content: ''; right: -60px; top: -2px; width: 60px; height: 70px; border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;background-color: #fff9de;box-sizing: border-box;}");
                sb.append(".gap span {position: absolute; content: ''; left: -25px; top: -2px; width: 25px; height: 70px;background-color: #fff9de;border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;box-sizing: border-box;}");
                // Same geometry as .gap at half the height (35px instead of 70px).
                sb.append(".gap_thin {background-color: #fff9de; height: 35px; width: 100%; border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4; position: relative;box-sizing: border-box;}");
                sb.append(".gap_thin::before {position: absolute; content: ''; left: -72px; top: -2px; width: 72px; height: 35px; border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;box-sizing: border-box;}");
                sb.append(".gap_thin::after {position: absolute; content: ''; right: -60px; top: -2px; width: 60px; height: 35px; border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;background-color: #fff9de;box-sizing: border-box;}");
                sb.append(".gap_thin span {position: absolute; content: ''; left: -25px; top: -2px; width: 25px; height: 35px;background-color: #fff9de;border-top: 2px solid #f5e9d4; border-bottom: 2px solid #f5e9d4;box-sizing: border-box;}");

                sb.append("code {color: #1F897F;font-family:'Source Code Pro', system-ui;}");
                sb.append(".marked { background: #F9F1C9; display: inline; padding: 10px 0;}");
                sb.append("img { max-width: 100%; display:block;}");
                sb.append("a {color: #C5AE74;word-break: break-word;}");

                //底部线
                sb.append(".underline {position: relative; line-height: 70px;}");
                // The ::before line sits 2px above the paragraph and is 200% wide, offset by 50%
                // on each side, so it runs past the text column. The ::after layer repeats
                // jpg_template3_line.png across a region three times the paragraph width.
                sb.append(".underline::before {position: absolute; z-index: 1; right: -50%; left: -50%; top: -2px; width: 200%; content: ''; height: 2px; background-color: #F5E9D4;}");
                sb.append(".underline::after {position: absolute;  right: -100%; left: -100%; bottom: 0; top: 0; content: ''; background-image: url(jpg_template3_line.png);}");


                sb.append("h1, h2, h3, h4, h5, h6 { color: #56544C;font-weight: bold; position: relative; padding-bottom:10px;line-height: 1.4;}");

                //底部线
                sb.append("h1::after, h2::after, h3::after, h4::after, h5::after, h6::after { position: absolute; z-index: 1; right: 0; left: -72px; bottom: 0px; width: 120%; content: ''; height: 2px; background-color: #f5e9d4;}");



                sb.append("h1 { font-size: 42px; }");
                sb.append("h2 { font-size: 39px; }");
                sb.append("h3 { font-size: 36px; }");
                sb.append("h4 { font-size: 36px; }");
                sb.append("h5 { font-size: 36px; }");
                sb.append("h6 { font-size: 36px; }");

                sb.append("ol { margin: 60px 0; line-height: 70px; }");

                sb.append("ol li img { display: inline; vertical-align: top; }");
                sb.append("ol li > p {margin-bottom: 0;}");

                sb.append("ol li::marker { color: #55534C; }");

                sb.append("ul { list-style-type: disc; padding-left: 40px; position: relative; line-height: 70px;}");
                sb.append("ul ul::before { content: \"\"; position: absolute; left: -21px; top: 0; bottom: 0; height: 100%; width: 2px; background: #EAE8DE; }");
                sb.append(".first_ul {margin-bottom: 60px;}");
                sb.append("ul li { color:#ADAB99; }");
                sb.append("ul li p { color: #6B675B; margin-bottom: 0; }");

                sb.append("blockquote { background: #F2EFDD; border-radius: 20px; padding: 30px 30px 30px 50px; margin: 60px 0; position: relative; border: 1px solid #E0DBC1; }");
                sb.append("blockquote::before { position: absolute; content: \"\u201c\"; color: #ACAB99; top: 20px; left: 8px; font-size: 50px; font-family:'Source Code Pro', system-ui;}");
                sb.append("blockquote p { margin-bottom: 0; }");

                sb.append("pre code { white-space: pre-wrap; word-break: break-all; background: #DEEFE9; border-radius: 20px; margin: 60px 0; padding: 30px; color: #1F8A7F; border: 1px solid #B5DECE; font-family:'Source Code Pro', system-ui;display: block;}");
                sb.append("pre code p { margin-bottom: 0;font-family:'Source Code Pro', system-ui;}");

                sb.append("table { width: 100%; border-collapse: collapse; margin: 20px 0; background: white; border-radius: 8px; overflow: hidden; box-shadow: 0 8px 25px rgba(0,0,0,0.1); border: 1px solid #f5e9d4;line-height: 60px;}");
                sb.append("th, td { padding: 12px 16px; word-break: break-word; font-size: 30px; text-align: left; border-bottom: 2px solid #f5e9d4; border-right: 2px solid #f5e9d4; height: 60px; }");
                sb.append("th:last-child, td:last-child { border-right: none; }");
                sb.append("th { background-color: #fff9de; color: #56544C; font-weight: bold; }");
                sb.append("tr:last-child td { border-bottom: none; }");
                sb.append("tr:nth-child(even) { background-color: #fefbf0; }");
                sb.append("tr:nth-child(even) th { background-color: #fff9de; color: #56544C; }");
                sb.append("tr th:first-child, tr td:first-child { min-width: 60px; }");

                //分割线
                sb.append("hr { position: relative; margin: 60px 0; border: none; width: 119.9%; height: 11px; left: -72px; background-image: url(jpg_template3_hr.png);}");

                sb.append("::-webkit-scrollbar { display: none; }");

                sb.append("@font-face {font-family:\"Source Code Pro\";src: url(\"SourceCodePro-Regular.ttf\") format(\"truetype\");font-weight:normal;font-style:normal;}");//SourceCodePro-Regular.ttf
                // Opens div.main, which documentEnd's default branch closes with
                // "</div></body></html>".
                sb.append("</style></head><body><div class=\"main\">");
                // Without the header an empty no-header div is written, and its 60px top padding
                // takes the header's place.
                if (ReadingSettings.getInstance().avatarWhenExport == 0) {
                    sb.append("<div class=\"header\"><div class=\"header-item-left\"><img class=\"avatar\" src=\"").append(getAvatarUrl()).append("\"/><span class=\"username ellipsis1\">").append(getHtmlEscapedName()).append("</span></div>");
                    // With an empty footer the right item is omitted entirely rather than left
                    // empty.
                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        sb.append("<div class=\"header-item-right\"><img class=\"logo\" src=\"jpg_template3_logo.png\"/><span class=\"renbevio ellipsis1\">").append(Exporter.getFooter()).append("</span></div>");
                    }
                    sb.append("</div>");
                } else {
                    sb.append("<div class=\"no-header\"></div>");
                }

                // Placed right after the header so that processText can insert or skip the leading
                // gap bar before the first content.
                sb.append("<!--main_start-->");
                break;
            }

        }

        return sb.toString();
    }

    @Override
    public final String documentEnd() {
        StringBuilder sb = new StringBuilder();

        // Must take the same branch as documentStart so the open main element and body close
        // correctly.
        switch (variant) {
            case 0: {
                sb.append("</main>");
                // A footer is appended only when avatarWhenExport is non-zero and the footer text
                // is non-empty. Its span text is the result of Exporter.truncateToWidth called
                // with the regular typeface, 10 and 700, inserted as returned.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    if (!TextUtils.isEmpty(Exporter.getFooter())) {
                        sb.append("<div class=\"footer\"><img src=\"powerby.png\" style=\"width: 42px;\" /><span style=\"font-family:system-ui;font-weight:300;font-size: 25px;color: rgb(153, 153, 153);padding-left:10px; white-space:nowrap;\">")
                                .append(Exporter.truncateToWidth(ReadingSettings.getInstance().regularTypeface, 10, 700))
                                .append("</span></div></div>");
                    }
                }
                sb.append("</body></html>");
                break;
            }
            default: {
                // With avatarWhenExport non-zero and a non-empty footer, the page ends with a
                // centred logo line. In every other case it ends with a thin gap bar that closes
                // the lined area.
                if (ReadingSettings.getInstance().avatarWhenExport != 0) {
                    if (Exporter.getFooter().length() > 0) {
                        sb.append("<p class=\"btoom-header\"><img class=\"logo\" src=\"jpg_template3_logo.png\"/>");
                        sb.append("<span class=\"renbevio ellipsis1\">" + Exporter.getFooter() + "</span></p>");
                    } else {
                        sb.append("<p class=\"gap_thin\"><span></span></p>");
                    }
                } else {
                    sb.append("<p class=\"gap_thin\"><span></span></p>");
                }
                // Closes div.main opened by documentStart.
                sb.append("</div></body></html>");
                break;
            }
        }
        return sb.toString();
    }

    @Override
    public final String openListItem() {
        // Every branch returns the same opener, so the variant makes no difference; closeListItem
        // returns the matching "</p></li>".
        switch (variant) {
            case 0:
                return "<li><p>";
            case 1:
                return "<li><p>";
        }
        return "<li><p>";
    }

    @Override
    public final String closeListItem() {
        // Every branch returns "</p></li>", the pair of openListItem's "<li><p>".
        switch (variant) {
            case 0:
                return "</p></li>";
            case 1:
                return "</p></li>";
        }
        return "</p></li>";
    }

    @Override
    public final int getImageMaxWidth(String blockType) {
        // Quotes and code blocks get a narrower limit than ordinary blocks. Example: variant 0
        // gives 598 for "quote" and 671 for "normal", and every other variant gives 571 and 652. A
        // null blockType gets the wider value, because the equals calls are made on the literals.
        switch (variant) {
            case 0:
                if ("quote".equals(blockType) || "codeblock".equals(blockType)) {
                    return 598;
                }
                return 671;
            case 1:
                // Same numbers as the fallback below, so only variant 0 differs.
                if ("quote".equals(blockType) || "codeblock".equals(blockType)) {
                    return 571;
                }
                return 652;
        }

        if ("quote".equals(blockType) || "codeblock".equals(blockType)) {
            return 571;
        }
        return 652;
    }

    @Override
    public String openParagraph(String blockType) {
        switch (variant) {
            case 0:
                // In variant 0, blockType "quote" gets a bare <p>, and every other value, null
                // included, gets the <p> with the positioned glyph. Other variants use the
                // superclass opener.
                if ("quote".equals(blockType)) {
                    return "<p>";
                }
                // 使用 absolute 定位来确保引号显示在内容左上角，并与文本渲染顶部保持一致
                return "<p><span style=\"position: absolute; left:18px; top:25px; width:38px; display:inline-block; font-weight:500; font-family: 'Source Code Pro', system-ui; font-size: 50px; color: rgb(198, 201, 206); border-radius: 5px;\">“</span>";
        }

        return super.openParagraph(blockType);
    }

    @Override
    public String closeParagraph(boolean hasImage) {
        // Variant 0 places &nbsp; before </p> when the paragraph holds an image; other variants
        // defer to the superclass.
        switch (variant) {
            case 0:
                String suf = hasImage ? "&nbsp;</p>" : "</p>";
                return suf;
        }
        return super.closeParagraph(hasImage);
    }

    /**
     * Every variant gets the same result: &nbsp; before </p> when the paragraph holds an image, a
     * plain </p> otherwise.
     */
    @Override
    public final String closeParagraphAfterBlock(boolean hasImage) {
        switch (variant) {
            case 0:
                return hasImage ? "&nbsp;</p>" : "</p>";
        }

        return hasImage ? "&nbsp;</p>" : "</p>";
    }
}

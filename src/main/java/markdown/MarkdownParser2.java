/*
 * Turns Markdown-like text into an AttributedString of styled TextSpans, and turns it back into
 * escaped markup. getInstance creates one shared parser whose style templates and pixel
 * measurements come from loadStyles, and registers it on the default EventBus so theme and
 * settings events rebuild them. parseLines classifies each line by its block prefix and then scans
 * it position by position. The ![img:, ![lnk:, ![ait:, ![aic: and ![tbl: tags are handled first,
 * and other characters go through parseEmphasisToken. Url, mention and inline-code state moves
 * between steps through BoolRef holders, while open emphasis markers wait on a stack. parseBlock,
 * parseInlineText and renderPlain all start from parseLines with different flags.
 */
package markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.util.BoolRef;
import app.event.MessageEvent;
import app.event.SettingsChangedEvent;
import app.span.NumberMarginSpan;
import app.sync.AppUtils;
import app.sync.AttachmentCache;
import app.sync.TaggedText;
import app.sync.IntHolder;
import app.sync.ReadingSettings;
import app.sync.SheetDatabase;
import app.theme.ThemeManager;

/**
 * Holds the style templates and measured sizes as mutable public instance fields, which parseLines
 * and parseEmphasisToken read, so styles must be loaded before parsing. Helpers called here
 * without a qualifier, such as isHorizontalRule, isCanonicalInteger, findWordBoundary,
 * findWordStart and stripTrailingDashesAndDots, are not declared in this class and so come from
 * MarkdownUtils or its ancestors.
 */
public final class MarkdownParser2 extends MarkdownUtils{
    /**
     * Written only by loadStyles, so it stays 0 until getInstance has run once.
     */
    public static int digitHeight;
    /**
     * The lazily created shared parser. getInstance assigns it only after loadStyles and the
     * EventBus registration have both run, so a non-null value means both steps completed.
     */
    public static MarkdownParser2 instance;
    /**
     * Style templates, rebuilt together by loadStyles. Parsing passes a template to the TextSpan
     * constructor to make each new span. The Alt variants of inline code and marked text match
     * their plain versions except that selected is not set, and they are picked when forInlineText
     * is true.
     */
    public TextSpan plainStyle;
    public TextSpan boldStyle;
    public TextSpan italicStyle;
    public TextSpan boldFlagStyle;
    public TextSpan italicFlagStyle;
    public TextSpan urlStyle;
    public TextSpan ndStyle;
    public TextSpan heading1Style;
    public TextSpan heading2Style;
    public TextSpan heading3Style;
    public TextSpan heading4Style;
    public TextSpan heading5Style;
    public TextSpan heading6Style;
    public TextSpan headingFlagStyle;
    public TextSpan escapeFlagStyle;
    public TextSpan quoteStyle;
    public TextSpan quoteFlagStyle;
    public TextSpan codeBlockStyle;
    public TextSpan codeBlockFlagStyle;
    public TextSpan inlineCodeStyle;
    public TextSpan codeFlagStyle;
    public TextSpan inlineCodeStyleAlt;
    public TextSpan codeFlagStyleAlt;
    public TextSpan commentBlockStyle;
    public TextSpan commentBlockFlagStyle;
    public TextSpan commentStyle;
    public TextSpan commentFlagStyle;
    public TextSpan deleteStyle;
    public TextSpan deleteFlagStyle;
    public TextSpan markedStyle;
    public TextSpan markedFlagStyle;
    public TextSpan markedStyleAlt;
    public TextSpan markedFlagStyleAlt;
    public TextSpan orderedListFlagStyle;
    public TextSpan separatorFlagStyle;
    /**
     * Pixel width of the first-line indent derived from ReadingSettings.autoIndent. parseLines
     * stores it in the index of each normal and blank-line paragraph span. It is 0 when autoIndent
     * is not positive.
     */
    public int listIndent;
    /**
     * baseHeight multiplied by the reading line height and rounded. defaultPadding holds the
     * difference between the two.
     */
    public int scaledBaseHeight;
    public int baseHeight;
    /**
     * Raw measured heights of heading styles 1 to 4. Each matching padding field holds the extra
     * space that the line-height factor adds to that height, rounded.
     */
    public int heading1Height;
    public int heading2Height;
    public int heading3Height;
    public int heading4Height;
    public int defaultPadding;
    public int heading1Padding;
    public int heading2Padding;
    public int heading3Padding;
    public int heading4Padding;
    /**
     * Extra space for a size-18 sample, equal to 20 percent of its measured height, rounded.
     */
    public int superscriptPadding;

    /**
     * Escapes markup so the text reads literally when parsed again. When escapeEmphasis is false,
     * backslash is doubled first, and then _, *, ` and ~~ each gain a leading backslash. Doing
     * backslash first keeps the backslashes added afterwards from being doubled. ++ and :: are
     * escaped in both cases. Example with escapeEmphasis false: a_b++c becomes a\_b\++c; with true
     * it becomes a_b\++c. Null gives an empty string.
     */
    public static String escape(String str, boolean escapeEmphasis){
        if(str == null) return "";
        String result = str;
        if(!escapeEmphasis){
            result = result
                    .replace("\\", "\\\\")
                    .replace("_", "\\_")
                    .replace("*", "\\*")
                    .replace("`", "\\`")
                    .replace("~~", "\\~~");
        }
        //转义注释和高亮标记
        result = result
                .replace("++", "\\++")
                .replace("::", "\\::");
        return result;
    }

    /**
     * Reads an ![img:...] tag at the start of tag, which begins at line position offset. It
     * appends one image span to spans and returns how many characters the caller should skip. The
     * body between the prefix and the first ] is split on ? as key?name?WxH?size. Example:
     * ![img:K?a.png?640x480?big] gives original_name a.png, w 640, h 480, size big, and returns
     * the whole tag length, provided the key is at least 32 characters long. On rejection the
     * input flags are copied to the output BoolRefs; on acceptance they are cleared. processed
     * reports which case happened.
     */
    public static int parseImageTag(String tag,
                                    int offset,
                                    ArrayList<TextSpan> spans,
                                    TaggedText holder,
                                    IntHolder level,
                                    boolean urlOpen,
                                    BoolRef urlFlag,
                                    boolean mentionOpen,
                                    BoolRef mentionFlag,
                                    boolean codeOpen,
                                    BoolRef codeFlag,
                                    BoolRef processed){
        // Cleared first so that each rejecting return leaves it false.
        processed.value = false;
        //从"![img:"的后一个位置开始搜索
        int endIndex = tag.indexOf("]");
        // Without a closing bracket the text is not a tag. Returning 6 makes the caller skip only
        // the ![img: prefix, and the url, mention and code states carry on unchanged.
        if(endIndex < 0){
            //如果不是图片语法，保留状态
            urlFlag.value = urlOpen;
            mentionFlag.value = mentionOpen;
            codeFlag.value = codeOpen;
            return 6;
        }
        //包括中括号的结尾在内
        int length = endIndex + 1;
        //"![img:"和"]"之间的内容
        String body = tag.substring(6, endIndex);
        // full is rebuilt from the same characters as the consumed range, so its length equals
        // length. The later replaceRange in parseLines therefore puts back text of the same size.
        String full = "![img:" + body + "]";
        String imgUrl = body;
        String name;
        String size;
        int w;
        int h;
        //参数以问号分隔: key?名称?宽x高?尺寸
        int questionMarkIndex = body.indexOf("?");
        // Each later part is optional. With no ? only the key is set, and with one ? the rest is
        // the name. Only with a second ? is the next part read as WxH, and anything after a third
        // ? is kept as size.
        if(questionMarkIndex >= 0){
            imgUrl = body.substring(0, questionMarkIndex);
            String params = body.substring(questionMarkIndex + 1);
            int questionMarkIndex2 = params.indexOf("?");
            if(questionMarkIndex2 >= 0){
                name = params.substring(0, questionMarkIndex2);
                String dimension = params.substring(questionMarkIndex2 + 1);
                int questionMarkIndex3 = dimension.indexOf("?");
                if(questionMarkIndex3 >= 0){
                    String dimensionBody = dimension.substring(0, questionMarkIndex3);
                    size = dimension.substring(questionMarkIndex3 + 1);
                    dimension = dimensionBody;
                } else {
                    size = "";
                }
                // Width and height are split at the first x. A part that is not a valid integer,
                // such as the empty width in x480, stays 0, and that later triggers the file
                // lookup.
                int xIndex = dimension.indexOf("x");
                if(xIndex >= 0){
                    String widthText = dimension.substring(0, xIndex);
                    String databaseKey = SheetDatabase.databaseKey;
                    w = 0;
                    try
                    {
                        w = Integer.parseInt(widthText);
                    }
                    catch(Exception e) {}
                    String heightText = dimension.substring(xIndex + 1);
                    h = 0;
                    try
                    {
                        h = Integer.parseInt(heightText);
                    }
                    catch(Exception e) {}
                } else {
                    h = 0;
                    w = 0;
                }
            } else {
                name = params;
                h = 0;
                w = 0;
                size = "";
            }
        } else {
            h = 0;
            w = 0;
            name = "";
            size = "";
        }
        //图片key少于32位视为无效
        if(imgUrl.length() < 32){
            //如果不是图片语法，保留状态
            urlFlag.value = urlOpen;
            mentionFlag.value = mentionOpen;
            codeFlag.value = codeOpen;
            // A key shorter than 32 characters is rejected like an unclosed tag: state is
            // preserved and only the 6-character prefix is skipped.
            return 6;
        }
        //切断所有状态
        urlFlag.value = false;
        // An accepted tag clears any pending url, mention or inline code. parseLines sees the
        // cleared holders and finishes those runs at the tag position.
        mentionFlag.value = false;
        codeFlag.value = false;
        //标识处理过的span, 需要折叠
        processed.value = true;
        //寻找文件，获取尺寸
        if(w == 0 || h == 0){
            File file = AttachmentCache.getInstance().getOriginal(imgUrl);
            if(file != null){
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without decoding
                // the pixels.
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                //读取图片尺寸和EXIF信息
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                try
                {
                    ExifInterface exif = new ExifInterface(file);
                    int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                    // 处理方向
                    switch (orientation) {
                        // Images stored rotated by 90 or 270 degrees are displayed with their
                        // sides swapped, so a 4000x3000 file tagged ROTATE_90 yields w 3000 and h
                        // 4000. An unreadable EXIF block is ignored and the raw bounds are kept.
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            // 交换宽高
                            int swap = outHeight;
                            outHeight = outWidth;
                            outWidth = swap;
                            break;
                    }
                }
                catch(IOException ioe){}
                //只采用有效的尺寸
                if(outWidth > 0 && outHeight > 0){
                    // Non-positive bounds mean the file could not be decoded, so the values from
                    // the tag are kept.
                    w = outWidth;
                    h = outHeight;
                }
            }
        }

        TextSpan textSpan = new TextSpan();
        // All attributes are strings, so the sizes are stored as text. w or h may still be "0"
        // when neither the tag nor the file supplied a size.
        textSpan.attributes.put("image", "1");
        textSpan.attributes.put("key", imgUrl);
        textSpan.attributes.put("original_name", name);
        textSpan.attributes.put("w", String.valueOf(w));
        textSpan.attributes.put("h", String.valueOf(h));
        String databaseKey = SheetDatabase.databaseKey;
        if(size == null) size = "";
        textSpan.attributes.put("size", size);
        textSpan.attributes.put("fulltext", full);
        //文本ID
        textSpan.text = holder.text;
        // level comes from the shared IntHolder, so an image on a heading or list line carries
        // that line's level.
        textSpan.level = level.value;
        //偏移
        textSpan.start = offset;
        //长度
        textSpan.length = length;
        //记录
        spans.add(textSpan);
        return length;
    }

    /**
     * Handles an ![lnk:...] tag the same way as parseImageTag, with the body read as
     * text?url?title. Splitting happens on the raw body, and each part is then passed through
     * AppUtils.decodeText. Example: ![lnk:Docs?u?T] gives text Docs, url u and title T, while
     * ![lnk:Docs] gives text Docs with an empty url and title. There is no minimum length, so any
     * tag with a closing bracket is accepted.
     */
    public static int parseLinkTag(String tag,
                                   int offset,
                                   ArrayList<TextSpan> spans,
                                   TaggedText holder,
                                   IntHolder level,
                                   boolean urlOpen,
                                   BoolRef urlFlag,
                                   boolean mentionOpen,
                                   BoolRef mentionFlag,
                                   boolean codeOpen,
                                   BoolRef codeFlag,
                                   BoolRef processed){
        processed.value = false;
        //从"![lnk:"的后一个位置开始搜索
        int endIndex = tag.indexOf("]");
        if(endIndex < 0){
            //如果不是链接语法，保留状态
            urlFlag.value = urlOpen;
            mentionFlag.value = mentionOpen;
            codeFlag.value = codeOpen;
            return 6;
        }
        //包括中括号的结尾在内
        int length = endIndex + 1;
        //"![lnk:"和"]"之间的内容
        String body = tag.substring(6, endIndex);
        String full = "![lnk:" + body + "]";
        //参数以问号分隔: 文本?地址?标题
        String text = body;
        String url = "";
        String desc;
        int questionMarkIndex = body.indexOf("?");
        if(questionMarkIndex >= 0){
            text = body.substring(0, questionMarkIndex);
            String params = body.substring(questionMarkIndex + 1);
            int questionMarkIndex2 = params.indexOf("?");
            // With a single ?, everything after it is the url. A second ? starts the title, and
            // any later ? stays inside the title.
            if(questionMarkIndex2 >= 0){
                url = params.substring(0, questionMarkIndex2);
                desc = params.substring(questionMarkIndex2 + 1);
            } else {
                desc = "";
                url = params;
            }
        } else {
            desc = "";
        }
        text = AppUtils.decodeText(text);
        url = AppUtils.decodeText(url);
        desc = AppUtils.decodeText(desc);
        //切断所有状态
        urlFlag.value = false;
        mentionFlag.value = false;
        codeFlag.value = false;
        //标识处理过的span, 需要折叠
        processed.value = true;
        TextSpan textSpan = new TextSpan();
        textSpan.attributes.put("link", "1");
        textSpan.attributes.put("text", text);
        textSpan.attributes.put("url", url);
        textSpan.attributes.put("title", desc);
        textSpan.attributes.put("fulltext", full);
        //偏移
        textSpan.start = offset;
        //长度
        textSpan.length = length;
        //文本ID
        textSpan.text = holder.text;
        textSpan.level = level.value;
        //记录
        spans.add(textSpan);
        return length;
    }

    /**
     * Accepts any ![tbl:...] tag that has a closing bracket and keeps its body unparsed in the
     * text attribute, which parseLines later copies to table_text. State handling and return
     * values match parseImageTag: 6 when the tag is unclosed, otherwise the full tag length.
     */
    public static int parseTableTag(String tag,
                                    int offset,
                                    ArrayList<TextSpan> spans,
                                    TaggedText holder,
                                    IntHolder level,
                                    boolean urlOpen,
                                    BoolRef urlFlag,
                                    boolean mentionOpen,
                                    BoolRef mentionFlag,
                                    boolean codeOpen,
                                    BoolRef codeFlag,
                                    BoolRef processed){
        processed.value = false;
        int endIndex = tag.indexOf("]");
        if(endIndex < 0){
            urlFlag.value = urlOpen;
            mentionFlag.value = mentionOpen;
            codeFlag.value = codeOpen;
            return 6;
        }
        int length = endIndex + 1;
        String body = tag.substring(6, endIndex);
        String full = "![tbl:" + body + "]";
        urlFlag.value = false;
        mentionFlag.value = false;
        codeFlag.value = false;
        processed.value = true;
        TextSpan textSpan = new TextSpan();
        textSpan.attributes.put("table", "1");
        textSpan.attributes.put("text", body);
        textSpan.attributes.put("fulltext", full);
        textSpan.start = offset;
        textSpan.length = length;
        textSpan.text = holder.text;
        textSpan.level = level.value;
        spans.add(textSpan);
        return length;
    }

    /**
     * Creates the shared parser on the first call. The style fields are reset, loadStyles fills
     * them and measures the current fonts, and registration on the default EventBus connects both
     * onEvent handlers. Only after that is instance published, so the returned parser is ready to
     * parse. Later calls return the same object.
     */
    public static MarkdownParser2 getInstance(){
        if(instance == null){
            MarkdownParser2 parser = new MarkdownParser2();
            parser.plainStyle = null;
            parser.boldStyle = null;
            parser.italicStyle = null;
            parser.boldFlagStyle = null;
            parser.italicFlagStyle = null;
            parser.urlStyle = null;
            parser.ndStyle = null;
            parser.heading1Style = null;
            parser.heading2Style = null;
            parser.heading3Style = null;
            parser.heading4Style = null;
            parser.heading5Style = null;
            parser.heading6Style = null;
            parser.headingFlagStyle = null;
            parser.escapeFlagStyle = null;
            parser.quoteStyle = null;
            parser.quoteFlagStyle = null;
            parser.codeBlockStyle = null;
            parser.codeBlockFlagStyle = null;
            parser.inlineCodeStyle = null;
            parser.codeFlagStyle = null;
            parser.inlineCodeStyleAlt = null;
            parser.codeFlagStyleAlt = null;
            parser.commentBlockStyle = null;
            parser.commentBlockFlagStyle = null;
            parser.commentStyle = null;
            parser.commentFlagStyle = null;
            parser.deleteStyle = null;
            parser.deleteFlagStyle = null;
            parser.markedStyle = null;
            parser.markedFlagStyle = null;
            parser.markedStyleAlt = null;
            parser.markedFlagStyleAlt = null;
            parser.orderedListFlagStyle = null;
            parser.separatorFlagStyle = null;
            parser.listIndent = 0;
            parser.loadStyles();
            // Registration is what routes MessageEvent and SettingsChangedEvent to the @Subscribe
            // handlers. Without it, theme and settings changes would not reload styles or sizes.
            EventBus.getDefault().register(parser);
            instance = parser;
        }
        return instance;
    }
    /**
     * Unregisters from the default EventBus when the object is finalized, undoing the registration
     * made in getInstance.
     */
    @Override
    public final void finalize(){
        EventBus.getDefault().unregister(this);
    }
    /**
     * Rebuilds styles only when the event reports a theme change.
     */
    @Subscribe
    public void onEvent(final MessageEvent event) {
        if(event.themeChanged) {
            this.loadStyles();
        }
    }

    /**
     * Re-serialises text so that url and inline-code runs stay literal and everything else is
     * escaped with escape. It parses the text in block mode without a highlight and collects the
     * [start, end) ranges of spans whose type is url, code or codeflag. It then orders those
     * ranges by end and walks them with a cursor, escaping the gaps and copying the ranges.
     * Example: ranges [4,10) in a 12-character text give escape(0..4) + copy(4..10) +
     * escape(10..12). Null or empty input returns an empty string.
     */
    public static String renderPlain(String str, boolean escapeEmphasis) {
        if(TextUtils.isEmpty(str)) return "";

        StringBuilder sb = new StringBuilder();
        MarkdownParser2 parser = getInstance();
        AttributedString as = parser.parseLines(str,
            -1,
            0,
            null,
            null,
            0,
            false,
            false);
        StringBuilder text = as.text;
        ArrayList<int[]> openSpans = new ArrayList<>();
        int textLen = text.length();
        SpanCollector collector = new SpanCollector(openSpans);
        // parseLines raises and lowers batchDepth around its own work and sorts when the count
        // returns to 0. This extra sort only runs if the count is still above zero.
        if(as.batchDepth > 0) as.sortSpans(true);
        for (TextSpan span : as.spans) {
            if (span.paragraph) continue;
            // Spans ending before 0 are skipped. The break treats the span list as ordered by
            // start, stopping at the first span that begins at or past the text end.
            if (span.start + span.length < 0) continue;
            if (span.start >= textLen) break;
            String openTag = span.attributes.get("type");
            if (openTag != null) {
                int start = span.start;
                int length = span.length;
                // Only url, code and codeflag spans stay literal. Bold, italic and other markers
                // keep their flag characters in the text and pass through escape, so with
                // escapeEmphasis false, **b** comes out as \*\*b\*\*.
                if (openTag.equals("url") || openTag.equals("code") || openTag.equals("codeflag")) {
                    int[] spanRange = new int[] {start, start + length};
                    collector.spans.add(spanRange);
                }
            }
        }
        int len = text.length();
        if (!openSpans.isEmpty()) {
            // Sorting by end lets the cursor move forward only. A code run produces three adjacent
            // ranges, the opening flag, the body and the closing flag, which stay in order this
            // way.
            openSpans.sort(Comparator.comparingInt(o -> o[1]));
        }
        int offset = 0;
        //链接和代码原样输出, 其余部分转义
        for (int[] span : openSpans) {
            // Both ends are clamped to [0, len], so a range reaching past the text cannot make
            // subString read outside it.
            int start = Math.max(0, Math.min(span[0], len));
            int end = Math.max(0, Math.min(span[1], len));
            if (offset < start) {
                AttributedString str1 = as.subString(offset, start - offset);
                sb.append(escape(str1.text.toString(), escapeEmphasis));
            }
            if (start < end) {
                AttributedString str2 = as.subString(start, end - start);
                sb.append(str2.text.toString());
            }
            offset = end;
        }
        // Whatever follows the last literal range, or the whole text when there are none, is
        // escaped.
        if (offset < len) {
            AttributedString str3 = as.subString(offset, len - offset);
            sb.append(escape(str3.text.toString(), escapeEmphasis));
        }

        return sb.toString();
    }

    /**
     * Parses text as one run of inline markup. Heading, quote, code block, comment block and list
     * prefixes are not recognised, though a horizontal rule still is, and the Alt inline-code and
     * marked styles are used. When clickable is true, each non-paragraph span is made visible.
     * Each non-paragraph span gets its size from ReadingSettings.tableSize whatever clickable is.
     */
    public final AttributedString parseInlineText(String text, boolean clickable){
        AttributedString parsed = parseLines(text,
            -1,
            0,
            null,
            null,
            0,
            true,
            true);
        ArrayList<TextSpan> spans = parsed.spans;
        if(clickable) {
            for (TextSpan span : spans) {
                if (!span.paragraph) {
                    span.visible = true;
                }
            }
        }
        ReadingSettings readingSettings = ReadingSettings.getInstance();
        int textSize = readingSettings.tableSize;
        for (TextSpan span : spans) {
            if (!span.paragraph) {
                span.size = textSize;
            }
        }
        return parsed;
    }

    /**
     * Block-mode parse with an optional highlight. In this argument order highlightStart comes
     * first and highlightLength last. id supplies the first line's paragraph id.
     */
    public final AttributedString parseBlock(int highlightStart,
                                             String str,
                                             String id,
                                             int highlightLength){
        return parseLines(str,
            highlightStart,
            highlightLength,
            id,
            null,
            0,
            false,
            false);
    }

    /**
     * Builds the result one line at a time. Each line gets an id in TaggedText, a block kind
     * (rule, heading, quote, code block, comment block, ordered or unordered list, or normal),
     * paragraph spans for that kind and inline spans from the character scan, and is then appended
     * to results. forSingleLine skips every block kind except the rule check, and forInlineText
     * switches to the Alt styles. forceSize, fontSize and the computed indents are recorded only
     * on embedded-object spans. A highlight range that fits is added over the whole result at the
     * end.
     */
    public final AttributedString parseLines(String str,
                                             int highlightStart,
                                             int highlightLength,
                                             String id,
                                             String forceSize,
                                             int fontSize,
                                             boolean forSingleLine,
                                             boolean forInlineText){
        AttributedString results = new AttributedString();
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into [a, b, ""] and
        // endWithNewLine is set. The final empty element then produces nothing, while empty
        // elements before it become single-newline paragraphs.
        String[] strArray = str.split("\n", -1);
        boolean endWithNewLine = false;
        if(strArray.length > 0){
            if("".equals(strArray[strArray.length - 1])){
                endWithNewLine = true;
            }
        }
        // Raising batchDepth for the whole loop defers the full sort and cache reset to the
        // matching decrement after the loop.
        results.batchDepth++;
        for(int i = 0; i < strArray.length; i++){
            String line = strArray[i];
            TaggedText holder = new TaggedText();
            //段落ID
            if(i == 0 && !TextUtils.isEmpty(id)) {
                // Only the first line reuses the caller's id, and only the part before the first
                // underscore. An id passed as abc_heading therefore yields abc before this line
                // appends its own suffix.
                holder.text = id.split("_")[0];
            } else if(i == strArray.length - 1 || (endWithNewLine && i == strArray.length - 2)){
                // Each other line gets a fresh id from AppUtils.generateId.
                holder.text = AppUtils.generateId();
            } else {
                holder.text = AppUtils.generateId();
            }
            int prefixLength = 2;
            if(!TextUtils.isEmpty(line)){
                //除最后一行外补回换行符
                if(i < strArray.length - 1) line += "\n";
                // Lines other than the last get their newline back, so span lengths computed from
                // line.length() include it. A middle line "# T" is handled as "# T\n", length 4.
                AttributedString as;
                // A rule line gets a single separator span over the whole line and no inline scan,
                // so any markers on it stay unstyled.
                if (isHorizontalRule(line)) {
                    TextSpan textSpan = new TextSpan(separatorFlagStyle);
                    textSpan.text = holder + "_sep";
                    int regionEnd = line.length();
                    textSpan.start = 0;
                    textSpan.length = regionEnd;
                    as = new AttributedString(line);
                    as.addSpan(textSpan);
                } else {
                    // paragraphSpans holds block-level spans, which are added first and sorted.
                    // spans holds the results of the scan, which are added later in reverse order
                    // or, for embedded objects, replaced into the text.
                    ArrayList<TextSpan> paragraphSpans = new ArrayList<>();
                    ArrayList<TextSpan> spans = new ArrayList<>();
                    // Shared with the tag parsers and used as the level of inline spans. It stays
                    // -1 unless the line is a heading or a list item.
                    IntHolder headingParaLevel = new IntHolder(-1);
                    int headingLevel = -1;
                    //代码块内不解析行内语法
                    boolean inCodeBlock = false;
                    int paraLeftIndent = 0;

                    // In single-line mode no block prefix is recognised, so a leading # or > is
                    // scanned as ordinary text.
                    if(!forSingleLine) {
                        if (line.startsWith("#")) {
                            TextSpan headingStyle;
                            // Longer prefixes are tested first because "###### " also starts with
                            // "#", and each prefix needs a trailing space. "### T" gives
                            // prefixLength 4 and level 3. "#T" or a line of seven hashes matches
                            // nothing and falls back to a normal paragraph.
                            if (line.startsWith("###### ")) {
                                headingStyle = heading6Style;
                                prefixLength = 7;
                            } else if (line.startsWith("##### ")) {
                                headingStyle = heading5Style;
                                prefixLength = 6;
                            } else if (line.startsWith("#### ")) {
                                headingStyle = heading4Style;
                                prefixLength = 5;
                            } else if (line.startsWith("### ")) {
                                headingStyle = heading3Style;
                                prefixLength = 4;
                            } else if (line.startsWith("## ")) {
                                headingStyle = heading2Style;
                                prefixLength = 3;
                            } else if (line.startsWith("# ")) {
                                headingStyle = heading1Style;
                                prefixLength = 2;
                            } else {
                                headingStyle = null;
                                prefixLength = 0;
                            }
                            if (headingStyle != null) {
                                // The level is one less than the prefix length: "# " gives 1 and
                                // "###### " gives 6.
                                headingLevel = prefixLength - 1;
                                holder.text = holder.text + "_heading";

                                // Each heading gets three spans: a paragraph span over the whole
                                // line carrying the level, the heading style over the text after
                                // the prefix, and the flag style over the prefix itself.
                                int regionEnd = line.length();
                                TextSpan paragraphSpan = new TextSpan(0, 0, null, false, false, false, false, -1, true);
                                paragraphSpan.level = headingLevel;
                                paragraphSpan.start = 0;
                                paragraphSpan.length = regionEnd;
                                paragraphSpan.text = holder.text;
                                paragraphSpans.add(paragraphSpan);

                                TextSpan textSpan = new TextSpan(headingStyle);
                                textSpan.text = holder.text;
                                textSpan.level = headingLevel;
                                int contentLength = line.length() - prefixLength;
                                textSpan.start = prefixLength;
                                textSpan.length = contentLength;
                                paragraphSpans.add(textSpan);

                                TextSpan flagSpan = new TextSpan(headingFlagStyle);
                                flagSpan.text = holder.text;
                                flagSpan.level = headingLevel;
                                flagSpan.start = 0;
                                flagSpan.length = prefixLength;
                                paragraphSpans.add(flagSpan);
                            } else {
                                headingLevel = -1;
                            }
                            // Copied so that inline and tag spans on a heading line carry the
                            // heading level. A # line without a valid prefix leaves it at -1.
                            headingParaLevel.value = headingLevel;
                            inCodeBlock = false;
                            paraLeftIndent = 0;
                        } else if (line.startsWith(">")) {
                            TextSpan style;
                            // Only "> " counts. ">x" adds no spans and becomes a normal paragraph,
                            // with its > scanned as text.
                            if (line.startsWith("> ")) {
                                style = quoteStyle;
                                prefixLength = 2;
                            } else {
                                style = null;
                                prefixLength = 0;
                            }

                            if (style != null) {
                                holder.text = holder.text + "_quote";

                                paragraphSpans.add(TextSpan.createParagraph(line.length(), holder.text));

                                TextSpan textSpan = new TextSpan(style);
                                textSpan.text = holder.text;
                                int contentLength = line.length() - prefixLength;
                                textSpan.start = prefixLength;
                                textSpan.length = contentLength;
                                paragraphSpans.add(textSpan);

                                TextSpan flagSpan = new TextSpan(quoteFlagStyle);
                                flagSpan.text = holder.text;
                                flagSpan.start = 0;
                                flagSpan.length = prefixLength;
                                paragraphSpans.add(flagSpan);
                            }
                            headingLevel = -1;
                            inCodeBlock = false;
                            paraLeftIndent = 0;
                        } else if (line.startsWith("``")) {
                            TextSpan style;
                            // A code block line needs a double backtick followed by a space.
                            // inCodeBlock then stops emphasis and inline-code parsing for the rest
                            // of the line, but the ![ tags are still recognised because they are
                            // tested before inCodeBlock.
                            if (line.startsWith("`` ")) {
                                style = codeBlockStyle;
                                prefixLength = 3;
                            } else {
                                style = null;
                                prefixLength = 0;
                            }

                            if (style != null) {
                                holder.text = holder.text + "_codeblock";

                                paragraphSpans.add(TextSpan.createParagraph(line.length(), holder.text));

                                TextSpan textSpan = new TextSpan(style);
                                textSpan.text = holder.text;
                                int contentLength = line.length() - prefixLength;
                                textSpan.start = prefixLength;
                                textSpan.length = contentLength;
                                paragraphSpans.add(textSpan);

                                TextSpan flagSpan = new TextSpan(codeBlockFlagStyle);
                                flagSpan.text = holder.text;
                                flagSpan.start = 0;
                                flagSpan.length = prefixLength;
                                paragraphSpans.add(flagSpan);
                            }
                            headingLevel = -1;
                            // "``x" leaves prefixLength at 0, so inCodeBlock is false and its
                            // backticks are scanned as inline code markers.
                            inCodeBlock = prefixLength > 0;
                            paraLeftIndent = 0;
                        } else if (!line.startsWith("%%")) {
                            //去掉行首空白
                            int lineLength = line.length();
                            // Counts leading tabs and spaces. An all-blank line yields an empty
                            // lstripText, which matches no list form.
                            int whitespaceCount;
                            for (whitespaceCount = 0; whitespaceCount < lineLength; whitespaceCount++) {
                                String ch = line.substring(whitespaceCount, whitespaceCount + 1);
                                if (!"\t ".contains(ch)) {
                                    break;
                                }
                            }
                            String lstripText;
                            if (whitespaceCount >= lineLength) {
                                lstripText = "";
                            } else {
                                lstripText = line.substring(whitespaceCount);
                            }
                            if (!lstripText.startsWith("- ")
                                    && !lstripText.startsWith("+ ")
                                    && !lstripText.startsWith("* ")
                                    && !lstripText.startsWith("\u2022 ")) {
                                // The number is the text before the first ". ". It must be at
                                // least one character long and pass isCanonicalInteger. "Dr. Who"
                                // fails that check and "3.14" has no ". " at all, so both stay
                                // normal paragraphs.
                                int numberStringEndIndex = lstripText.indexOf(". ");
                                if (numberStringEndIndex > 0) {
                                    String numberString = lstripText.substring(0, numberStringEndIndex);
                                    if (isCanonicalInteger(numberString)) {
                                        // The prefix covers indentation, digits, dot and space.
                                        // Example "    12. item\n", 13 characters: whitespaceCount
                                        // is 4 and prefixLength 8. The flag span covers 4..8, the
                                        // text span starts at 8 with length 5, and an indent span
                                        // covers 0..4.
                                        prefixLength = numberString.length() + whitespaceCount + 2;
                                        //缩进层级, 四个空格视为一个制表符
                                        headingParaLevel.value = line.substring(0, whitespaceCount).replace("    ", "\t").length();
                                        holder.text = holder.text + "_orderedlist";
                                        // The left indent comes from
                                        // NumberMarginSpan.measureNumber, given the level and the
                                        // number text. It is only recorded on the embedded-object
                                        // spans of this line.
                                        paraLeftIndent = NumberMarginSpan.measureNumber(headingParaLevel.value, numberString, false);
                                        // The level counts the indentation characters after each
                                        // run of four spaces is turned into one tab. Four spaces
                                        // or one tab give 1, while six spaces give 3: one tab plus
                                        // two spaces.
                                        int listLevel = headingParaLevel.value;
                                        String databaseKey = SheetDatabase.databaseKey;
                                        int listNumber = 0;
                                        // If parseInt throws, for example on a value outside int
                                        // range, listIndex stays 0.
                                        try {
                                            listNumber = Integer.parseInt(numberString);
                                        } catch (Exception e) {}

                                        TextSpan paragraphSpan = new TextSpan(0, 0, null, false, false, false, false, -1, true);
                                        paragraphSpan.level = listLevel;
                                        // The paragraph span carries the written item number in
                                        // listIndex, while unordered items store -100 there
                                        // instead.
                                        paragraphSpan.listIndex = listNumber;
                                        paragraphSpan.start = 0;
                                        paragraphSpan.length = line.length();
                                        paragraphSpan.text = holder.text;
                                        paragraphSpans.add(paragraphSpan);

                                        TextSpan flagSpan = new TextSpan(orderedListFlagStyle);
                                        flagSpan.start = whitespaceCount;
                                        flagSpan.length = numberString.length() + 2;
                                        paragraphSpans.add(flagSpan);

                                        TextSpan textSpan = new TextSpan(plainStyle);
                                        textSpan.start = numberString.length() + whitespaceCount + 2;
                                        textSpan.length = line.length() - whitespaceCount - numberString.length() - 2;
                                        paragraphSpans.add(textSpan);

                                        // Indentation before the number gets its own span only
                                        // when there is some.
                                        if(whitespaceCount > 0) {
                                            TextSpan indentSpan = new TextSpan(0, 0, null, false, false, false, true, -1, false);
                                            indentSpan.start = 0;
                                            indentSpan.length = whitespaceCount;
                                            paragraphSpans.add(indentSpan);
                                        }
                                    } else {
                                        paraLeftIndent = 0;
                                        prefixLength = 0;
                                    }
                                } else {
                                    paraLeftIndent = 0;
                                    prefixLength = 0;
                                }
                            } else {
                                // The unordered prefix is indentation plus marker and space. "  -
                                // x\n" gives prefixLength 4 and level 2.
                                prefixLength = whitespaceCount + 2;
                                //缩进层级, 四个空格视为一个制表符
                                headingParaLevel.value = line.substring(0, whitespaceCount).replace("    ", "\t").length();
                                holder.text = holder.text + "_unorderlist";
                                int listLevel = headingParaLevel.value;
                                // The indent grows per level by 40 dp on tablets or 20 dp
                                // otherwise, on top of a base of 20 dp. At level 2 on a phone that
                                // is 20 + 2 x 20 = 60 dp, with each term converted to pixels
                                // separately.
                                int levelIndent = AppUtils.dpToPx(AppUtils.isTablet() ? 40.0F : 20.0F, true) * listLevel;
                                paraLeftIndent = AppUtils.dpToPx(20.0F, true) + levelIndent;

                                TextSpan paragraphSpan = new TextSpan(0, 0, null, false, false, false, false, -1, true);
                                paragraphSpan.level = headingParaLevel.value;
                                // -100 is the listIndex value given to each unordered item.
                                paragraphSpan.listIndex = -100;
                                paragraphSpan.start = 0;
                                paragraphSpan.length = line.length();
                                paragraphSpan.text = holder.text;
                                paragraphSpans.add(paragraphSpan);

                                // The flag span covers indentation and marker together. It is
                                // marked only by its type attribute, unorderlistflag, rather than
                                // by a style template.
                                TextSpan flagSpan = new TextSpan(0, 0, null, false, false, false, true, -1, false);
                                flagSpan.attributes.put("type", "unorderlistflag");
                                flagSpan.start = 0;
                                flagSpan.length = prefixLength;
                                paragraphSpans.add(flagSpan);

                                TextSpan textSpan = new TextSpan(plainStyle);
                                // lstripText minus the marker and space equals line length minus
                                // prefixLength, so the text span ends at the line end.
                                int contentLength = lstripText.length() - 2;
                                textSpan.start = prefixLength;
                                textSpan.length = contentLength;
                                paragraphSpans.add(textSpan);
                            }
                            headingLevel = -1;
                            inCodeBlock = false;
                        } else {
                            TextSpan style;
                            // Only "%% " starts a comment block. Other %% lines get no block spans
                            // and are scanned as normal text.
                            if (line.startsWith("%% ")) {
                                style = commentBlockStyle;
                                prefixLength = 3;
                            } else {
                                style = null;
                                prefixLength = 0;
                            }

                            if (style != null) {
                                holder.text = holder.text + "_commentblock";

                                paragraphSpans.add(TextSpan.createParagraph(line.length(), holder.text));

                                TextSpan textSpan = new TextSpan(style);
                                textSpan.text = holder.text;
                                int contentLength = line.length() - prefixLength;
                                textSpan.start = prefixLength;
                                textSpan.length = contentLength;
                                paragraphSpans.add(textSpan);

                                TextSpan flagSpan = new TextSpan(commentBlockFlagStyle);
                                flagSpan.text = holder.text;
                                flagSpan.start = 0;
                                flagSpan.length = prefixLength;
                                paragraphSpans.add(flagSpan);
                            }
                            headingLevel = -1;
                            inCodeBlock = false;
                            paraLeftIndent = 0;
                        }
                    } else {
                        // Single-line mode resets all block state, so the scan starts at 0 with no
                        // level.
                        prefixLength = 0;
                        headingLevel = -1;
                        inCodeBlock = false;
                        paraLeftIndent = 0;
                    }

                    // No block spans means a normal paragraph, including lines whose heading,
                    // quote, code or comment prefix failed. This paragraph span goes into spans
                    // rather than paragraphSpans, so it is attached in the reverse pass further
                    // down. Its index is set to listIndent, the first-line indent width.
                    if (paragraphSpans.isEmpty()) {
                        holder.text = holder.text + "_normal";
                        int regionEnd3 = line.length();
                        int align = listIndent;
                        TextSpan paragraphSpan = TextSpan.createParagraph(regionEnd3, holder.text);
                        paragraphSpan.index = align;
                        spans.add(paragraphSpan);

                        TextSpan textSpan3 = new TextSpan(plainStyle);
                        //文本ID
                        textSpan3.text = holder.text;
                        int contentLength = line.length();
                        //偏移
                        textSpan3.start = 0;
                        //长度
                        textSpan3.length = contentLength;
                        paragraphSpans.add(textSpan3);
                    }
                    //双星号开始符和转义符以及图片方括号开始符等候队列
                    int len = line.length();
                    // Per-line scan state. The stack holds open emphasis markers with their start
                    // offsets. The Pending flags say whether a url, mention or inline-code run is
                    // open, and the index fields remember where each began, -1 meaning none.
                    Stack<MarkupState> endMarkupStates = new Stack<>();
                    int indexPendingUrlPos = -1;
                    int indexPendingWordPos = -1;
                    int indexPendingCodePos = -1;
                    boolean isPendingUrl = false;
                    boolean isPendingMention = false;
                    boolean isPendingCode = false;
                    int indexPendingMentionPos = -1;
                    int next;
                    // next defaults to pos + 1. A tag handler can jump past the whole tag, and
                    // parseEmphasisToken can jump by up to 3. A return of 0 from
                    // parseEmphasisToken makes the loop run the same position again.
                    for (int pos = prefixLength; pos < len; pos = next) {
                        next = pos + 1;
                        String ch = line.substring(pos, next);
                        // Look-ahead windows shrink near the end instead of running past it. At
                        // the last character ch2, ch3 and ch6 all equal ch, so a 6-character tag
                        // prefix is only seen when at least 6 characters remain.
                        String ch2 = pos < len - 1 ? line.substring(pos, pos + 2) : ch;
                        String ch3 = pos < len - 2 ? line.substring(pos, pos + 3) : ch2;
                        String ch6;
                        if (pos < len - 5) {
                            ch6 = line.substring(pos, pos + 6);
                        } else {
                            ch6 = ch3;
                        }
                        // Fresh holders are made for each step. Whatever the handling leaves in
                        // them becomes the next Pending state at the bottom of the loop.
                        BoolRef urlFlagHolder = new BoolRef();
                        BoolRef mentionHolder = new BoolRef();
                        BoolRef codeHolder = new BoolRef();
                        BoolRef processed = new BoolRef();
                        //图片语法
                        //屏蔽所有扩展语法
                        if("![img:".equals(ch6)){
                            // The image parser returns a length relative to pos, so adding pos
                            // turns it into the next absolute position.
                            next = parseImageTag(line.substring(pos),
                                pos,
                                spans,
                                holder,
                                headingParaLevel,
                                isPendingUrl,
                                urlFlagHolder,
                                isPendingMention,
                                mentionHolder,
                                isPendingCode, codeHolder,
                                processed) + pos;
                            //图片语法闭合
                            if(processed.value){
                                //清理掉图片之前的状态缓存, 以保证外部样式能够正确地呈现
                                while (!endMarkupStates.isEmpty()) {
                                    MarkupState markupState = endMarkupStates.pop();
                                    TextSpan endSpan = new TextSpan(markupState.endStyle);
                                    //实际范围
                                    int contentStart = markupState.depth + markupState.pendingText.length();
                                    // An accepted tag closes each open emphasis marker at the tag
                                    // end rather than at a closing flag. In "**a ![tbl:x]" bold
                                    // opens at 0 and the tag ends at next = 12, so the bold span
                                    // starts at 2 with length 10 and covers the tag. No closing
                                    // flag span is added.
                                    int contentLength = next - markupState.depth - markupState.pendingText.length();
                                    endSpan.start = contentStart;
                                    endSpan.length = contentLength;
                                    endSpan.text = holder.text;
                                    endSpan.level = headingParaLevel.value;
                                    if (contentLength > 0) {
                                        spans.add(endSpan);
                                    }
                                }
                            }
                        }
                        //链接语法
                        //屏蔽所有扩展语法
                        else if("![lnk:".equals(ch6)){
                            // Same flow as the image branch, including closing each open marker at
                            // the tag end.
                            next = parseLinkTag(line.substring(pos),
                                pos,
                                spans,
                                holder,
                                headingParaLevel,
                                isPendingUrl,
                                urlFlagHolder,
                                isPendingMention,
                                mentionHolder,
                                isPendingCode, codeHolder,
                                processed) + pos;
                            if(processed.value){
                                while (!endMarkupStates.isEmpty()) {
                                    MarkupState markupState = endMarkupStates.pop();
                                    TextSpan endSpan = new TextSpan(markupState.endStyle);
                                    //实际范围
                                    int contentStart = markupState.depth + markupState.pendingText.length();
                                    int contentLength = next - markupState.depth - markupState.pendingText.length();
                                    endSpan.start = contentStart;
                                    endSpan.length = contentLength;
                                    endSpan.text = holder.text;
                                    endSpan.level = headingParaLevel.value;
                                    if (contentLength > 0) {
                                        spans.add(endSpan);
                                    }
                                }
                            }
                        }
                        //艾特语法
                        //屏蔽所有扩展语法
                        else if("![ait:".equals(ch6)){
                            // ![ait: tags are parsed in place, with the body read as guid?context
                            // and an empty context when there is no ?. Example: ![ait:g1?c9] gives
                            // guid g1, context c9 and n = 12.
                            String tag = line.substring(pos);
                            processed.value = false;
                            int endIndex = tag.indexOf("]");
                            int n;
                            if(endIndex < 0){
                                //如果不是艾特语法，保留状态
                                urlFlagHolder.value = isPendingUrl;
                                mentionHolder.value = isPendingMention;
                                codeHolder.value = isPendingCode;
                                // Without a closing bracket only the six prefix characters are
                                // skipped, and the states carry over.
                                n = 6;
                            } else {
                                n = endIndex + 1;
                                //"![ait:"和"]"之间的内容
                                String body = tag.substring(6, endIndex);
                                String full = "![ait:" + body + "]";
                                String guid = body;
                                String contextId;
                                int questionMarkIndex = body.indexOf("?");
                                if(questionMarkIndex >= 0){
                                    guid = body.substring(0, questionMarkIndex);
                                    contextId = body.substring(questionMarkIndex + 1);
                                } else {
                                    contextId = "";
                                }
                                //切断所有状态
                                urlFlagHolder.value = false;
                                mentionHolder.value = false;
                                codeHolder.value = false;
                                //标识处理过的span, 需要折叠
                                processed.value = true;
                                TextSpan textSpan = new TextSpan();
                                textSpan.attributes.put("ai", "1");
                                textSpan.attributes.put("guid", guid);
                                textSpan.attributes.put("context", contextId);
                                textSpan.attributes.put("fulltext", full);
                                //偏移
                                textSpan.start = pos;
                                //长度
                                textSpan.length = n;
                                //文本ID
                                textSpan.text = holder.text;
                                textSpan.level = headingParaLevel.value;
                                //记录
                                spans.add(textSpan);
                            }
                            // n is relative to pos in both outcomes.
                            next = pos + n;
                            if(processed.value){
                                while (!endMarkupStates.isEmpty()) {
                                    MarkupState markupState = endMarkupStates.pop();
                                    TextSpan endSpan = new TextSpan(markupState.endStyle);
                                    //实际范围
                                    int contentStart = markupState.depth + markupState.pendingText.length();
                                    int contentLength = next - markupState.depth - markupState.pendingText.length();
                                    endSpan.start = contentStart;
                                    endSpan.length = contentLength;
                                    endSpan.text = holder.text;
                                    endSpan.level = headingParaLevel.value;
                                    if (contentLength > 0) {
                                        spans.add(endSpan);
                                    }
                                }
                            }
                        }
                        //确认语法
                        //屏蔽所有扩展语法
                        else if("![aic:".equals(ch6)){
                            // ![aic: tags follow the same steps as ![ait: and differ only in
                            // setting the ai_confirm attribute.
                            String tag = line.substring(pos);
                            processed.value = false;
                            int endIndex = tag.indexOf("]");
                            int n;
                            if(endIndex < 0){
                                //如果不是确认语法，保留状态
                                urlFlagHolder.value = isPendingUrl;
                                mentionHolder.value = isPendingMention;
                                codeHolder.value = isPendingCode;
                                n = 6;
                            } else {
                                n = endIndex + 1;
                                //"![aic:"和"]"之间的内容
                                String body = tag.substring(6, endIndex);
                                String full = "![aic:" + body + "]";
                                String guid = body;
                                String context;
                                int questionMarkIndex = body.indexOf("?");
                                if(questionMarkIndex >= 0){
                                    guid = body.substring(0, questionMarkIndex);
                                    context = body.substring(questionMarkIndex + 1);
                                } else {
                                    context = "";
                                }
                                //切断所有状态
                                urlFlagHolder.value = false;
                                mentionHolder.value = false;
                                codeHolder.value = false;
                                //标识处理过的span, 需要折叠
                                processed.value = true;
                                TextSpan textSpan = new TextSpan();
                                textSpan.attributes.put("ai_confirm", "1");
                                textSpan.attributes.put("guid", guid);
                                textSpan.attributes.put("context", context);
                                textSpan.attributes.put("fulltext", full);
                                //偏移
                                textSpan.start = pos;
                                //长度
                                textSpan.length = n;
                                //文本ID
                                textSpan.text = holder.text;
                                textSpan.level = headingParaLevel.value;
                                //记录
                                spans.add(textSpan);
                            }
                            next = pos + n;
                            if(processed.value){
                                while (!endMarkupStates.isEmpty()) {
                                    MarkupState markupState = endMarkupStates.pop();
                                    TextSpan endSpan = new TextSpan(markupState.endStyle);
                                    //实际范围
                                    int contentStart = markupState.depth + markupState.pendingText.length();
                                    int contentLength = next - markupState.depth - markupState.pendingText.length();
                                    endSpan.start = contentStart;
                                    endSpan.length = contentLength;
                                    endSpan.text = holder.text;
                                    endSpan.level = headingParaLevel.value;
                                    if (contentLength > 0) {
                                        spans.add(endSpan);
                                    }
                                }
                            }
                        }
                        //表格语法
                        //屏蔽所有扩展语法
                        else if("![tbl:".equals(ch6)){
                            // Table tags follow the same pattern, with parseTableTag's result
                            // added to pos.
                            next = pos + parseTableTag(line.substring(pos),
                                pos,
                                spans,
                                holder,
                                headingParaLevel,
                                isPendingUrl,
                                urlFlagHolder,
                                isPendingMention,
                                mentionHolder,
                                isPendingCode, codeHolder,
                                processed);

                            if(processed.value){
                                while (!endMarkupStates.isEmpty()) {
                                    MarkupState markupState = endMarkupStates.pop();
                                    TextSpan endSpan = new TextSpan(markupState.endStyle);

                                    int contentStart = markupState.depth + markupState.pendingText.length();
                                    int contentLength = next - markupState.depth - markupState.pendingText.length();

                                    endSpan.start = contentStart;
                                    endSpan.length = contentLength;
                                    endSpan.text = holder.text;
                                    endSpan.level = headingParaLevel.value;

                                    if (contentLength > 0) {
                                        spans.add(endSpan);
                                    }
                                }
                            }
                        }
                        //文字语法, 代码块内不解析
                        else if(!inCodeBlock){
                            // Ordinary characters go through parseEmphasisToken unless the line is
                            // a code block. It returns how many characters it consumed and sets
                            // the three holders.
                            next = pos + parseEmphasisToken(ch, ch2, ch3, pos, endMarkupStates, spans, holder, isPendingUrl, urlFlagHolder, isPendingMention, mentionHolder, isPendingCode, codeHolder, forInlineText);
                        }
                        //网址开始
                        if(!isPendingUrl && urlFlagHolder.value){
                            // findWordBoundary is given the index just before "://", and its
                            // result is remembered as the url start. A negative result later
                            // suppresses the url span.
                            indexPendingUrlPos = findWordBoundary(pos - 1, line);
                        }
                        //网址结束
                        else if(isPendingUrl && !urlFlagHolder.value){
                            // The url ends at pos, and the terminator itself stays outside the
                            // span. A start of 4 and a closing space at 20 give length 16.
                            if(indexPendingUrlPos >= 0) {
                                TextSpan textSpan = new TextSpan(urlStyle);
                                textSpan.start = indexPendingUrlPos;
                                textSpan.length = pos - indexPendingUrlPos;
                                //文本ID
                                textSpan.text = holder.text;
                                textSpan.level = headingParaLevel.value;
                                //记录
                                spans.add(textSpan);
                            }
                            indexPendingUrlPos = -1;
                        }
                        //艾特开始
                        else if(!isPendingMention && mentionHolder.value){
                            // findWordStart is given the index before @. A negative result cancels
                            // the mention at once; otherwise the word start and the @ position are
                            // both kept.
                            indexPendingWordPos = findWordStart(pos - 1, line);
                            //艾特符号前面没有单词
                            if(indexPendingWordPos < 0) {
                                mentionHolder.value = false;
                            } else {
                                indexPendingMentionPos = pos;
                            }
                        }
                        //艾特结束
                        else if(isPendingMention && !mentionHolder.value){
                            // Closing a mention turns it into a url-styled address only when the
                            // part after @, passed through stripTrailingDashesAndDots, contains a
                            // dot.
                            if(indexPendingWordPos >= 0 && indexPendingMentionPos > 0){
                                String text2 = stripTrailingDashesAndDots(line.substring(indexPendingMentionPos + 1, pos));
                                //域名部分需要包含点
                                if(text2.contains(".")) {
                                    //当艾特等样式的闭合标记出现在下划线扩展语法内部时, 需要回溯下划线标识符
                                    if (!endMarkupStates.isEmpty()) {
                                        MarkupState markupState = endMarkupStates.lastElement();
                                        while (markupState != null) {
                                            if (markupState.depth > indexPendingWordPos && (markupState.pendingText.equals("_") || markupState.pendingText.equals("__"))) {
                                                endMarkupStates.pop();
                                                if (endMarkupStates.isEmpty()) {
                                                    markupState = null;
                                                } else {
                                                    markupState = endMarkupStates.lastElement();
                                                }
                                            } else {
                                                markupState = null;
                                            }
                                        }
                                    }
                                    //清理掉艾特之前的状态缓存, 以保证外部样式能够正确地呈现
                                    while (!spans.isEmpty()) {
                                        TextSpan span2 = spans.get(spans.size() - 1);
                                        // Inline spans that start inside the address, such as the
                                        // flag span an underscore produced, are dropped from the
                                        // end of the list. Dropping stops at the first span that
                                        // starts at or before the word start or that is an
                                        // embedded object.
                                        if(span2.start > indexPendingWordPos && !"1".equals(span2.attributes.get("image")) && !"1".equals(span2.attributes.get("link")) && !"1".equals(span2.attributes.get("ai")) && !"1".equals(span2.attributes.get("ai_confirm"))  && !"1".equals(span2.attributes.get("table"))){
                                            spans.remove(spans.size() - 1);
                                        } else {
                                            break;
                                        }
                                    }
                                    TextSpan span2 = new TextSpan(urlStyle);
                                    int contentLength3 = text2.length() + indexPendingMentionPos - indexPendingWordPos + 1;
                                    span2.start = indexPendingWordPos;
                                    //长度
                                    span2.length = contentLength3;
                                    //文本ID
                                    span2.text = holder.text;
                                    span2.level = headingParaLevel.value;
                                    //记录
                                    spans.add(span2);
                                    indexPendingWordPos = -1;
                                    indexPendingMentionPos = -1;
                                } else if("@".equals(ch)){
                                    indexPendingWordPos = findWordStart(pos - 1, line);
                                    //艾特符号前面没有单词
                                    if(indexPendingWordPos < 0) {
                                        mentionHolder.value = false;
                                    } else {
                                        mentionHolder.value = true;
                                        indexPendingMentionPos = pos;
                                    }
                                } else {
                                    // Otherwise the mention is dropped without producing a span.
                                    indexPendingWordPos = -1;
                                    indexPendingMentionPos = -1;
                                }
                            }
                        }
                        //行内代码开始
                        else if(!isPendingCode && codeHolder.value){
                            // pos is the opening backtick.
                            indexPendingCodePos = pos;
                        }
                        //行内代码结束
                        else if(isPendingCode && !codeHolder.value){
                            if(indexPendingCodePos >= 0) {
                                //开始标记
                                TextSpan span2 = new TextSpan(forInlineText ? codeFlagStyleAlt : codeFlagStyle);
                                // A closed run yields three spans. In "a `x+y` b" the backticks
                                // are at 2 and 6, giving a flag at 2, code at 3 with length 3, and
                                // a flag at 6.
                                span2.start = indexPendingCodePos;
                                span2.length = 1;
                                span2.text = holder.text;
                                span2.level = headingParaLevel.value;
                                spans.add(span2);

                                //代码
                                span2 = new TextSpan(forInlineText ? inlineCodeStyleAlt : inlineCodeStyle);
                                span2.start = indexPendingCodePos + 1;
                                span2.length = pos - indexPendingCodePos - 1;
                                span2.text = holder.text;
                                span2.level = headingParaLevel.value;
                                spans.add(span2);

                                //结束标记
                                span2 = new TextSpan(forInlineText ? codeFlagStyleAlt : codeFlagStyle);
                                span2.start = pos;
                                span2.length = 1;
                                span2.text = holder.text;
                                span2.level = headingParaLevel.value;
                                spans.add(span2);
                            }
                            indexPendingCodePos = -1;
                        }
                        //更新指示器
                        isPendingUrl = urlFlagHolder.value;
                        // The holders become the Pending state that the next step compares
                        // against, so a transition is seen in the step where a holder value
                        // changes.
                        isPendingMention = mentionHolder.value;
                        isPendingCode = codeHolder.value;
                    }
                    // Runs still open at line end are finished here. A url extends to len, which
                    // includes any trailing newline.
                    if(isPendingUrl && indexPendingUrlPos >= 0){
                        TextSpan textSpan = new TextSpan(urlStyle);
                        textSpan.start = indexPendingUrlPos;
                        textSpan.length = len - indexPendingUrlPos;
                        //文本ID
                        textSpan.text = holder.text;
                        textSpan.level = headingParaLevel.value;
                        //记录
                        spans.add(textSpan);
                    } else if(isPendingMention && indexPendingWordPos >= 0 && indexPendingMentionPos > 0){
                        // An unfinished mention at line end gets the same dot check and cleanup,
                        // measured to len.
                        String text2 = stripTrailingDashesAndDots(line.substring(indexPendingMentionPos + 1, len));
                        //域名部分需要包含点
                        if(text2.contains(".")) {
                            //当艾特等样式的闭合标记出现在下划线扩展语法内部时, 需要回溯下划线标识符
                            if (!endMarkupStates.isEmpty()) {
                                MarkupState markupState = endMarkupStates.lastElement();
                                while (markupState != null) {
                                    if (markupState.depth > indexPendingWordPos && (markupState.pendingText.equals("_") || markupState.pendingText.equals("__"))) {
                                        endMarkupStates.pop();
                                        if (endMarkupStates.isEmpty()) {
                                            markupState = null;
                                        } else {
                                            markupState = endMarkupStates.lastElement();
                                        }
                                    } else {
                                        markupState = null;
                                    }
                                }
                            }
                            //清理掉艾特之前的状态缓存, 以保证外部样式能够正确地呈现
                            while (!spans.isEmpty()) {
                                TextSpan span2 = spans.get(spans.size() - 1);
                                if(span2.start > indexPendingWordPos && !"1".equals(span2.attributes.get("image")) && !"1".equals(span2.attributes.get("link")) && !"1".equals(span2.attributes.get("ai")) && !"1".equals(span2.attributes.get("ai_confirm")) && !"1".equals(span2.attributes.get("table"))){
                                    spans.remove(spans.size() - 1);
                                } else {
                                    break;
                                }
                            }
                            TextSpan span2 = new TextSpan(urlStyle);
                            int contentLength3 = text2.length() + indexPendingMentionPos - indexPendingWordPos + 1;
                            span2.start = indexPendingWordPos;
                            //长度
                            span2.length = contentLength3;
                            //文本ID
                            span2.text = holder.text;
                            span2.level = headingParaLevel.value;
                            //记录
                            spans.add(span2);
                        }
                    } else if(isPendingCode && indexPendingCodePos >= 0){
                        //开始标记
                        TextSpan span2 = new TextSpan(forInlineText ? codeFlagStyleAlt : codeFlagStyle);
                        // Unclosed inline code keeps its opening flag and styles the rest of the
                        // line as code, with no closing flag.
                        span2.start = indexPendingCodePos;
                        span2.length = 1;
                        span2.text = holder.text;
                        span2.level = headingParaLevel.value;
                        spans.add(span2);
                        //代码
                        span2 = new TextSpan(forInlineText ? inlineCodeStyleAlt : inlineCodeStyle);
                        span2.start = indexPendingCodePos + 1;
                        span2.length = len - indexPendingCodePos - 1;
                        span2.text = holder.text;
                        span2.level = headingParaLevel.value;
                        spans.add(span2);
                    }
                    //未闭合的样式延伸到行尾
                    while (!endMarkupStates.isEmpty()) {
                        MarkupState markupState = endMarkupStates.pop();
                        TextSpan endSpan = new TextSpan(markupState.endStyle);
                        //实际范围
                        int contentStart = markupState.depth + markupState.pendingText.length();
                        // Unclosed emphasis runs to the line end. For "**bold\n", len is 7 and the
                        // marker is at 0, so the bold span starts at 2 with length 5, newline
                        // included. The opening flag span was already added when the marker
                        // opened.
                        int contentLength = len - markupState.depth - markupState.pendingText.length();
                        endSpan.start = contentStart;
                        endSpan.length = contentLength;
                        endSpan.text = holder.text;
                        endSpan.level = headingParaLevel.value;
                        if (contentLength > 0) {
                            spans.add(endSpan);
                        }
                    }

                    as = new AttributedString(line);
                    // Block spans are added and sorted with sortSpans(false) before any inline
                    // span is attached.
                    as.spans.addAll(paragraphSpans);
                    as.sortSpans(false);
                    // Both cached spannables are cleared after the spans change, so a rendering
                    // built earlier is not reused.
                    as.cachedSpannable = null;
                    as.cachedPlainSpannable = null;
                    ArrayList<TextSpan> spans2 = new ArrayList<>();
                    //逆向添加
                    if (!spans.isEmpty()) {
                        // Inline spans are walked from last to first. Ordinary ones are added
                        // directly, while embedded-object spans (image, link, ai, ai_confirm,
                        // table) are set aside in spans2, which therefore holds them right to
                        // left.
                        for (int j = spans.size() - 1; j >= 0; j--) {
                            TextSpan span = spans.get(j);
                            if (!"1".equals(span.attributes.get("image")) && !"1".equals(span.attributes.get("link")) && !"1".equals(span.attributes.get("ai")) && !"1".equals(span.attributes.get("ai_confirm"))  && !"1".equals(span.attributes.get("table"))) {
                                as.addSpan(span);
                            } else {
                                spans2.add(span);
                            }
                        }
                    }
                    if (!spans2.isEmpty()) {
                        for (TextSpan textSpan : spans2) {
                            // Each tag parser sets fulltext, so spans without it are skipped.
                            String fullText = textSpan.attributes.get("fulltext");
                            if(fullText == null) continue;
                            // 把当前span对应的attributedText整体替换掉
                            if ("1".equals(textSpan.attributes.get("image"))) {
                                // Each object becomes its own AttributedString over fulltext,
                                // holding one span built from the parsed one plus layout
                                // attributes, and replaceRange puts it over the tag's range.
                                // fulltext has exactly as many characters as the range it
                                // replaces, for example 8 for ![tbl:x].
                                AttributedString as2 = new AttributedString(fullText);
                                TextSpan textSpan2 = new TextSpan(textSpan);
                                textSpan2.attributes.put("force_size", forceSize);
                                textSpan2.attributes.put("font_size", String.valueOf(fontSize));
                                textSpan2.attributes.put("para_left_indent", String.valueOf(paraLeftIndent));
                                // heading_para_level takes headingLevel, which is set only on
                                // heading lines and is -1 elsewhere, list lines included.
                                textSpan2.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                textSpan2.attributes.put("for_single_line", forSingleLine ? "1" : "0");
                                //偏移
                                textSpan2.start = 0;
                                //长度
                                textSpan2.length = fullText.length();
                                as2.addSpan(textSpan2);
                                as.replaceRange(as2, textSpan.start, textSpan.length);
                            } else if ("1".equals(textSpan.attributes.get("link"))) {
                                AttributedString as2 = new AttributedString(fullText);
                                TextSpan textSpan2 = new TextSpan(textSpan);
                                textSpan2.attributes.put("font_size", String.valueOf(fontSize));
                                textSpan2.attributes.put("para_left_indent", String.valueOf(paraLeftIndent));
                                textSpan2.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                // Links record whether the line is an ordered item by reading the
                                // id suffix added during classification. ai and ai_confirm objects
                                // record unordered-list membership the same way.
                                textSpan2.attributes.put("ordered_list", holder.text.endsWith("_orderedlist") ? "1" : "0");
                                textSpan2.attributes.put("for_single_line", forSingleLine ? "1" : "0");
                                //偏移
                                textSpan2.start = 0;
                                //长度
                                textSpan2.length = fullText.length();
                                as2.addSpan(textSpan2);
                                as.replaceRange(as2, textSpan.start, textSpan.length);
                            } else if ("1".equals(textSpan.attributes.get("ai"))) {
                                AttributedString as2 = new AttributedString(fullText);
                                TextSpan textSpan2 = new TextSpan(textSpan);
                                textSpan2.attributes.put("font_size", String.valueOf(fontSize));
                                textSpan2.attributes.put("para_left_indent", String.valueOf(paraLeftIndent));
                                textSpan2.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                textSpan2.attributes.put("in_unorderlist", holder.text.endsWith("_unorderlist") ? "1" : "0");
                                textSpan2.attributes.put("for_single_line", forSingleLine ? "1" : "0");
                                //偏移
                                textSpan2.start = 0;
                                //长度
                                textSpan2.length = fullText.length();
                                as2.addSpan(textSpan2);
                                as.replaceRange(as2, textSpan.start, textSpan.length);
                            } else if ("1".equals(textSpan.attributes.get("ai_confirm"))) {
                                AttributedString as2 = new AttributedString(fullText);
                                TextSpan textSpan2 = new TextSpan(textSpan);
                                textSpan2.attributes.put("font_size", String.valueOf(fontSize));
                                textSpan2.attributes.put("para_left_indent", String.valueOf(paraLeftIndent));
                                textSpan2.attributes.put("heading_para_level", String.valueOf(headingLevel));
                                textSpan2.attributes.put("in_unorderlist", holder.text.endsWith("_unorderlist") ? "1" : "0");
                                textSpan2.attributes.put("for_single_line", forSingleLine ? "1" : "0");
                                //偏移
                                textSpan2.start = 0;
                                //长度
                                textSpan2.length = fullText.length();
                                as2.addSpan(textSpan2);
                                as.replaceRange(as2, textSpan.start, textSpan.length);
                            } else if ("1".equals(textSpan.attributes.get("table"))) {
                                AttributedString as2 = new AttributedString(fullText);
                                TextSpan textSpan2 = new TextSpan(textSpan);
                                // Tables keep their raw body under table_text and get none of the
                                // layout attributes.
                                String tableText = textSpan.attributes.get("text");
                                textSpan2.attributes.put("table_text", tableText);
                                //偏移
                                textSpan2.start = 0;
                                //长度
                                textSpan2.length = fullText.length();
                                as2.addSpan(textSpan2);
                                //替换
                                as.replaceRange(as2, textSpan.start, textSpan.length);
                            }
                        }
                    }
                }
                //加入结果集
                results.append(as);
            } else if(i < strArray.length - 1) {
                // An empty line that is not the last element becomes a one-character "\n"
                // paragraph with the _normal suffix and listIndent as its index, so each blank
                // line still produces a paragraph of length 1.
                holder.text = holder.text + "_normal";
                TextSpan textSpan = new TextSpan(plainStyle);
                //文本ID
                textSpan.text = holder.text;
                //偏移
                textSpan.start = 0;
                //长度
                textSpan.length = 1;
                AttributedString as = new AttributedString("\n");
                TextSpan paragraphSpan = TextSpan.createParagraph(1, holder.text);
                paragraphSpan.index = listIndent;
                as.addSpan(paragraphSpan);
                as.addSpan(textSpan);
                results.append(as);
            }
        }
        //应用高亮范围
        if(highlightStart >= 0 && highlightLength > 0 && results.text.length() >= highlightStart + highlightLength){
            // The highlight is added over the combined text only when it fits entirely. With 20
            // characters, start 15 and length 5 is added, while length 6 adds nothing rather than
            // a clipped range.
            TextSpan span2 = new TextSpan(ndStyle);
            span2.start = highlightStart;
            span2.length = highlightLength;
            results.addSpan(span2);
        }
        results.batchDepth--;
        if(results.batchDepth == 0){
            // Only the outermost batch performs the final sortSpans(true) and cache reset.
            results.sortSpans(true);
            results.cachedSpannable = null;
            results.cachedPlainSpannable = null;
        }
        //返回结果集
        return results;
    }

    /**
     * Rebuilds each style template from ThemeManager's default theme and ReadingSettings. It then
     * measures sample strings with those styles to fill digitHeight, the base and heading heights
     * and paddings, superscriptPadding and listIndent. It is called from getInstance and from both
     * event handlers, so a theme or settings change refreshes templates and sizes together.
     */
    public final void loadStyles(){
        // After each template is built, its type attribute (and flag for markers) is set. Other
        // code, such as renderPlain, uses those attributes to recognise a span.
        plainStyle = new TextSpan(0, 0, null, false, false, false, false, 0, false);
        plainStyle.attributes.put("type", "normal");

        boldStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, 0, false);
        boldStyle.attributes.put("type", "bold");
        boldStyle.attributes.put("flag", "**");

        italicStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.getTextColor(), ReadingSettings.getInstance().italicTypeface, true, false, false, false, 0, false);
        italicStyle.attributes.put("type", "italic");
        italicStyle.attributes.put("flag", "*");

        boldFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        boldFlagStyle.attributes.put("type", "boldflag");

        italicFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        italicFlagStyle.attributes.put("type", "italicflag");

        urlStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.linkColor(), null, false, false, false, false, 0, false);
        urlStyle.attributes.put("type", "url");

        ndStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        ndStyle.attributes.put("type", "nd");
        ndStyle.attributes.put("nd", "1");

        int heading1TextSize = 0;
        // Headings 1 to 3 get an explicit text size only when ReadingSettings gives them a size
        // different from bodySize. Otherwise 0 is passed, as it always is for headings 4 to 6.
        boolean heading1TextSizeAlt = ReadingSettings.getInstance().heading1Size != ReadingSettings.getInstance().bodySize;
        if(heading1TextSizeAlt){
            heading1TextSize = ReadingSettings.getInstance().heading1Size;
        }
        heading1Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, heading1TextSize, false);
        heading1Style.attributes.put("type", "heading");
        heading1Style.level = 1;

        int heading2TextSize = 0;
        boolean heading2TextSizeAlt = ReadingSettings.getInstance().heading2Size != ReadingSettings.getInstance().bodySize;
        if(heading2TextSizeAlt){
            heading2TextSize = ReadingSettings.getInstance().heading2Size;
        }
        heading2Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, heading2TextSize, false);
        heading2Style.attributes.put("type", "heading");
        heading2Style.level = 2;

        int heading3TextSize = 0;
        boolean heading3TextSizeAlt = ReadingSettings.getInstance().heading3Size != ReadingSettings.getInstance().bodySize;
        if(heading3TextSizeAlt){
            heading3TextSize = ReadingSettings.getInstance().heading3Size;
        }
        heading3Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, heading3TextSize, false);
        heading3Style.attributes.put("type", "heading");
        heading3Style.level = 3;

        heading4Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, 0, false);
        heading4Style.attributes.put("type", "heading");
        heading4Style.level = 4;

        heading5Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, 0, false);
        heading5Style.attributes.put("type", "heading");
        heading5Style.level = 5;

        heading6Style = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().boldTypeface, false, true, false, false, 0, false);
        heading6Style.attributes.put("type", "heading");
        heading6Style.level = 6;

        // The flag templates for headings, quotes, code blocks and comment blocks set the seventh
        // constructor argument to true, while the inline flag templates pass false there.
        headingFlagStyle = new TextSpan(0, 0, null, false, false, false, true, 0, false);
        headingFlagStyle.attributes.put("type", "headingflag");

        escapeFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false,  false, false, 0, false);
        escapeFlagStyle.attributes.put("type", "escapeflag");

        quoteStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.inputBackgroundColor(), null, false, false, false, false, 0, false);
        quoteStyle.attributes.put("type", "quotes");

        quoteFlagStyle = new TextSpan(0, 0, null, false, false, false, true, 0, false);
        quoteFlagStyle.attributes.put("type", "quoteflag");

        codeBlockStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.accentGrayColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        codeBlockStyle.attributes.put("type", "codeblock");

        // The code block flag, inline code and its flags, and both marked templates set selected.
        // Their Alt versions leave it unset.
        codeBlockFlagStyle = new TextSpan(ThemeManager.getInstance().defaultTheme.codeBackground(), ThemeManager.getInstance().defaultTheme.hintColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, true, 0, false);
        codeBlockFlagStyle.selected = true;
        codeBlockFlagStyle.attributes.put("type", "codeblockflag");

        inlineCodeStyle = new TextSpan(ThemeManager.getInstance().defaultTheme.codeBackground(), ThemeManager.getInstance().defaultTheme.darkTealColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        inlineCodeStyle.selected = true;
        inlineCodeStyle.attributes.put("flag", "`");
        inlineCodeStyle.attributes.put("type", "code");

        codeFlagStyle = new TextSpan(ThemeManager.getInstance().defaultTheme.codeBackground(), ThemeManager.getInstance().defaultTheme.hintColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        codeFlagStyle.selected = true;
        codeFlagStyle.attributes.put("type", "codeflag");

        // Used instead of inlineCodeStyle when parsing with forInlineText.
        inlineCodeStyleAlt = new TextSpan(ThemeManager.getInstance().defaultTheme.codeBackground(), ThemeManager.getInstance().defaultTheme.darkTealColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        inlineCodeStyleAlt.attributes.put("flag", "`");
        inlineCodeStyleAlt.attributes.put("type", "code");

        codeFlagStyleAlt = new TextSpan(ThemeManager.getInstance().defaultTheme.codeBackground(), ThemeManager.getInstance().defaultTheme.hintColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        codeFlagStyleAlt.attributes.put("type", "codeflag");

        commentBlockStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.mutedAccentColor(), null, false, false, false, false, 0, false);
        commentBlockStyle.attributes.put("type", "commentblock");

        commentBlockFlagStyle = new TextSpan(0, 0, null, false,  false, false, true, 0, false);
        commentBlockFlagStyle.attributes.put("type", "commentblockflag");

        commentStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.mutedAccentColor(), null, false, false, false, false, 0, false);
        commentStyle.attributes.put("flag", "++");
        commentStyle.attributes.put("type", "comment");

        commentFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        commentFlagStyle.attributes.put("type", "commentflag");

        deleteStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.dimmedTextColor(), null, false, false, true, false, 0, false);
        deleteStyle.attributes.put("flag", "~~");
        deleteStyle.attributes.put("type", "delete");

        deleteFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        deleteFlagStyle.attributes.put("type", "deleteflag");

        markedStyle = new TextSpan(ThemeManager.getInstance().defaultTheme.markedBackground(), ThemeManager.getInstance().defaultTheme.markerTextColor(), null, false, false, false, false, 0, false);
        markedStyle.selected = true;
        markedStyle.attributes.put("flag", "::");
        markedStyle.attributes.put("type", "marked");

        markedFlagStyle = new TextSpan(ThemeManager.getInstance().defaultTheme.markedBackground(), ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        markedFlagStyle.selected = true;
        markedFlagStyle.attributes.put("type", "markedflag");

        markedStyleAlt = new TextSpan(ThemeManager.getInstance().defaultTheme.markedBackground(), ThemeManager.getInstance().defaultTheme.markerTextColor(), null, false, false, false, false, 0, false);
        markedStyleAlt.attributes.put("flag", "::");
        markedStyleAlt.attributes.put("type", "marked");

        markedFlagStyleAlt = new TextSpan(ThemeManager.getInstance().defaultTheme.markedBackground(), ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, false);
        markedFlagStyleAlt.attributes.put("type", "markedflag");

        orderedListFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.headingColor(), ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        orderedListFlagStyle.attributes.put("type", "orderedlistflag");

        // The separator template differs from all the others in its last constructor argument,
        // which is true here and false elsewhere.
        separatorFlagStyle = new TextSpan(0, ThemeManager.getInstance().defaultTheme.hintColor(), null, false, false, false, false, 0, true);
        separatorFlagStyle.attributes.put("type", "sep_flag");

        //测算数字宽度
        String number = "0";
        AttributedString as = new AttributedString(number);
        TextSpan span = new TextSpan(0, 0, ReadingSettings.getInstance().monoTypeface, false, false, false, false, 0, false);
        span.start = 0;
        span.length = 1;
        as.addSpan(span);
        // digitHeight is the width of one "0" in the mono typeface. It is static, so every caller
        // sees the latest measurement.
        digitHeight = AppUtils.measureWidth(as.getSpannable(true));

        //测算基准高度
        String baseCharacter = "gH\u6211j";
        // The same sample string is measured in the plain style, then at size 18, then in heading
        // styles 1 to 4, so the resulting heights are comparable.
        TextSpan measureStyle = plainStyle;
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        baseHeight = AppUtils.measureHeight(as.getSpannable(true));
        // baseHeight 40 with lineHeight 1.5 gives scaledBaseHeight 60 and defaultPadding 20. A
        // lineHeight of 1 gives padding 0.
        scaledBaseHeight = Math.round(baseHeight * ReadingSettings.getInstance().lineHeight);
        defaultPadding = scaledBaseHeight - baseHeight;

        //增大特定字号
        int textSize = 18;
        measureStyle = new TextSpan(0, 0, null, false, false, false, false, textSize, false);
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        int height = AppUtils.measureHeight(as.getSpannable(true));
        // Adds 20 percent of the size-18 height: a measured height of 25 gives round(30) - 25 = 5.
        superscriptPadding = Math.round(height * 1.2f) - height;

        //测算特大标题高度
        measureStyle = heading1Style;
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        height = AppUtils.measureHeight(as.getSpannable(true));
        heading1Height = height;
        // height is reused. After the raw heading height is recorded, it becomes the extra
        // line-height space: 50 at lineHeight 1.2 gives 60 - 50 = 10.
        height = Math.round(height * ReadingSettings.getInstance().lineHeight) - height;
        heading1Padding = height;

        //测算大标题高度
        measureStyle = heading2Style;
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        height = AppUtils.measureHeight(as.getSpannable(true));
        heading2Height = height;
        height = Math.round(height * ReadingSettings.getInstance().lineHeight) - height;
        heading2Padding = height;

        //测算中标题高度
        measureStyle = heading3Style;
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        height = AppUtils.measureHeight(as.getSpannable(true));
        heading3Height = height;
        height = Math.round(height * ReadingSettings.getInstance().lineHeight) - height;
        heading3Padding = height;

        //测算小标题高度
        measureStyle = heading4Style;
        as = new AttributedString(baseCharacter);
        span = new TextSpan(measureStyle);
        span.start = 0;
        span.length = as.text.length();
        as.addSpan(span);
        height = AppUtils.measureHeight(as.getSpannable(true));
        heading4Height = height;
        height = Math.round(height * ReadingSettings.getInstance().lineHeight) - height;
        heading4Padding = height;

        //测算首行缩进宽度, 每两格一个汉字, 单数补一个数字
        int autoIndent = ReadingSettings.getInstance().autoIndent;
        if (autoIndent > 0)
        {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < autoIndent / 2; i++){
                sb.append("\u6211");
            }
            as = new AttributedString(sb.toString());
            span = new TextSpan(plainStyle);
            span.start = 0;
            span.length = as.text.length();
            as.addSpan(span);
            listIndent = AppUtils.measureWidth(as.getSpannable(true));
            if(autoIndent % 2 > 0){
                as = new AttributedString("0");
                span = new TextSpan(plainStyle);
                span.start = 0;
                span.length = as.text.length();
                as.addSpan(span);
                int indent = listIndent;
                listIndent = AppUtils.measureWidth(as.getSpannable(true)) + indent;
            }
            return;
        }
        listIndent = 0;
    }

    /**
     * Handles one scan position outside tags and returns how many characters to consume. The url,
     * mention and code states are copied from the open flags into the holders first, so the caller
     * sees them unchanged unless a rule changes them. Rules apply in this order: inline code
     * start, url start, url continuation or end, mention start, continuation or end, escape,
     * closing the innermost marker, and opening a new one. Inside inline code only a backtick
     * matters.
     */
    public final int parseEmphasisToken(String ch,
                                        String ch2,
                                        String ch3,
                                        int offset,
                                        Stack<MarkupState> endMarkupStates,
                                        ArrayList<TextSpan> spans,
                                        TaggedText holder,
                                        boolean urlOpen,
                                        BoolRef urlFlag,
                                        boolean mentionOpen,
                                        BoolRef mentionFlag,
                                        boolean codeOpen,
                                        BoolRef codeFlag,
                                        boolean forInlineText){
        urlFlag.value = urlOpen;
        mentionFlag.value = mentionOpen;
        codeFlag.value = codeOpen;
        //行内代码开始
        if(!codeOpen && ch.equals("`")){
            // A backtick outside code opens inline code even inside a url or mention, whose flags
            // are left set.
            codeFlag.value = true;
            return 1;
        }
        if(!codeOpen){
            //网址开始
            if(!urlOpen && ch3.equals("://")){
                // "://" opens a url and consumes all three characters. The caller works out where
                // the url starts.
                urlFlag.value = true;
                return 3;
            }
            boolean closed;
            if(urlOpen){
                //网址在括号和空格处结束
                if("\uff08\uff09<>{}() ".contains(ch)){
                    urlFlag.value = false;
                    return 1;
                }
                if(!ch2.equals("__") && !ch2.equals("**") && !ch2.equals("++") && !ch2.equals("::")){
                    return 1;
                }
                closed = false;
                urlFlag.value = false;
            } else {
                //艾特开始
                if(!mentionOpen && ch.equals("@")){
                    mentionFlag.value = true;
                    return 1;
                }
                if(mentionOpen){
                    // * or ** ends a mention with 0 consumed. The caller then rescans the same
                    // position with the mention closed, and the star is parsed as emphasis.
                    if(ch.equals("*") || ch2.equals("**")){
                        mentionFlag.value = false;
                        return 0;
                    }
                    if("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(ch) || "-.".contains(ch)){
                        return 1;
                    }
                    closed = false;
                    mentionFlag.value = false;
                } else {
                    closed = false;
                }
            }
            //转义符
            if(ch.equals("\\") && !"\\![".equals(ch3)){
                // A backslash marks the next character as literal: it gets an escape flag span and
                // 2 is returned, skipping the escaped character. A backslash before ![ is left
                // alone, so the tag after it is still recognised on the next step.
                TextSpan textSpan = new TextSpan(escapeFlagStyle);
                textSpan.text = holder.text;
                textSpan.start = offset;
                textSpan.length = 1;
                spans.add(textSpan);
                return 2;
            }
            int length;
            //闭合最近的开始标记
            if(!endMarkupStates.isEmpty()){
                // Only the innermost open marker can close. It closes on a match with either one
                // character or two, so an open * also closes on the first star of **.
                MarkupState markupState = endMarkupStates.lastElement();
                if(markupState.pendingText.equals(ch) || markupState.pendingText.equals(ch2)){
                    // Closing adds the flag span at offset and a content span between the two
                    // markers. For **b**, opened at 0 and closed at 3, the content starts at 2
                    // with length 1. Empty content such as **** adds only the flags.
                    TextSpan flagSpan = new TextSpan(markupState.startStyle);
                    flagSpan.start = offset;
                    flagSpan.length = markupState.pendingText.length();
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    TextSpan contentSpan = new TextSpan(markupState.endStyle);
                    int contentStart = markupState.depth + markupState.pendingText.length();
                    int contentLength = offset - markupState.depth - markupState.pendingText.length();
                    contentSpan.start = contentStart;
                    contentSpan.length = contentLength;
                    contentSpan.text = holder.text;
                    if(contentLength > 0){
                        spans.add(contentSpan);
                    }
                    length = markupState.pendingText.length();
                    endMarkupStates.pop();
                    closed = true;
                } else {
                    // An unmatched character falls through with length 1 and may open a new
                    // marker. A closer that does not match the innermost marker can therefore
                    // start a nested one instead of closing an outer one.
                    length = 1;
                }
            } else {
                length = 1;
            }
            // Two-character markers are checked before single ones, so ** opens bold rather than
            // italic. __ and ** both open bold, and the opening pair is kept in pendingText and
            // the flag attribute, so only the same pair closes it.
            if(!closed){
                //加粗
                if(ch2.equals("__") || ch2.equals("**")){
                    MarkupState markupState = new MarkupState();
                    markupState.pendingText = ch2;
                    markupState.depth = offset;
                    markupState.startStyle = new TextSpan(boldFlagStyle);
                    markupState.endStyle = new TextSpan(boldStyle);
                    markupState.endStyle.attributes.put("flag", ch2);
                    endMarkupStates.push(markupState);
                    TextSpan flagSpan = new TextSpan(boldFlagStyle);
                    flagSpan.start = offset;
                    flagSpan.length = 2;
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    return 2;
                }
                //注释
                if(ch2.equals("++")){
                    MarkupState markupState = new MarkupState();
                    markupState.pendingText = ch2;
                    markupState.depth = offset;
                    markupState.startStyle = new TextSpan(commentFlagStyle);
                    markupState.endStyle = new TextSpan(commentStyle);
                    markupState.endStyle.attributes.put("flag", ch2);
                    endMarkupStates.push(markupState);
                    TextSpan flagSpan = new TextSpan(commentFlagStyle);
                    flagSpan.start = offset;
                    flagSpan.length = 2;
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    return 2;
                }
                //删除线
                if(ch2.equals("~~")){
                    MarkupState markupState = new MarkupState();
                    markupState.pendingText = ch2;
                    markupState.depth = offset;
                    markupState.startStyle = new TextSpan(deleteFlagStyle);
                    markupState.endStyle = new TextSpan(deleteStyle);
                    markupState.endStyle.attributes.put("flag", ch2);
                    endMarkupStates.push(markupState);
                    TextSpan flagSpan = new TextSpan(deleteFlagStyle);
                    flagSpan.start = offset;
                    flagSpan.length = 2;
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    return 2;
                }
                //高亮
                if(ch2.equals("::")){
                    MarkupState markupState = new MarkupState();
                    markupState.pendingText = ch2;
                    markupState.depth = offset;
                    // Marked text uses the Alt templates in inline mode, as inline code does.
                    markupState.startStyle = new TextSpan(forInlineText ? markedFlagStyleAlt : markedFlagStyle);
                    markupState.endStyle = new TextSpan(forInlineText ? markedStyleAlt : markedStyle);
                    markupState.endStyle.attributes.put("flag", ch2);
                    endMarkupStates.push(markupState);
                    TextSpan flagSpan = new TextSpan(forInlineText ? markedFlagStyleAlt : markedFlagStyle);
                    flagSpan.start = offset;
                    flagSpan.length = 2;
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    return 2;
                }
                //斜体
                if(ch.equals("_") || ch.equals("*")){
                    // A single _ or * opens italic with a one-character flag.
                    MarkupState markupState = new MarkupState();
                    markupState.pendingText = ch;
                    markupState.depth = offset;
                    markupState.startStyle = new TextSpan(italicFlagStyle);
                    markupState.endStyle = new TextSpan(italicStyle);
                    markupState.endStyle.attributes.put("flag", ch);
                    endMarkupStates.push(markupState);
                    TextSpan flagSpan = new TextSpan(italicFlagStyle);
                    flagSpan.start = offset;
                    flagSpan.length = 1;
                    flagSpan.text = holder.text;
                    spans.add(flagSpan);
                    return 1;
                }
            }
            // length is the size of the closed marker, or 1 when nothing matched.
            return length;
        }
        //行内代码结束
        if(ch.equals("`")){
            // Inside inline code, characters are consumed one at a time and only a backtick closes
            // the run. Urls, mentions and markers are not recognised there.
            codeFlag.value = false;
            return 1;
        }
        return 1;
    }

    @Subscribe
    public void onEvent(final SettingsChangedEvent event) {
        // Styles and measurements are rebuilt when any font, font size, line height, heading size,
        // indent, theme or typeface flag is set. Other settings changes are ignored.
        if(!event.fontChanged && !event.fontSizeChanged && !event.lineHeightChanged && !event.headingSizeChanged
                && !event.indentChanged && !event.themeChanged && !event.typefaceChanged) {
            return;
        }
        loadStyles();
    }
}

/*
 * Turns lightly marked-up text into an AttributedString: plain text plus TextSpans that carry
 * styles and attributes. parseDocument splits the input on "\n". It calls beginDocument once, then
 * for each line calls beginLine and either adds the lineBreak text (for an empty line) or appends
 * the softBreak text and passes the line to parseLine, stopping early when isFull reports true.
 * parseLine removes one block prefix (heading, quote, code block, note, bullet or numbered item)
 * and scans the rest once. A stack of open markup tokens and three flags for urls, "@" mentions
 * and inline code drive that scan. Embedded "![xxx:...]" references are swapped afterwards for
 * blocks from the overridable factory methods. Subclasses change the output only through the
 * non-final hooks, which here return neutral defaults.
 */
package markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.SheetDatabase;
import app.util.BoolRef;

/**
 * Every hook in this class has a neutral default: plain TextSpans from newNode, no length limit,
 * never full, and one-space or null blocks. A subclass changes the output only by overriding those
 * hooks. parseDocument, parseLine and collectImageKeys are final, so the scanning rules are the
 * same for every formatter.
 */
public class MarkdownParser extends MarkdownUtils {

    /**
     * Offset where the first page ends. Only PaginatingFormatter sets it, in isFull; it stays 0
     * for the other formatters.
     */
    public int pageStart;

    /**
     * parseLine cuts every line to this many chars when the value is positive; 0 or less means no
     * limit. The cut applies to the line after parseDocument has appended its softBreak text, so a
     * short limit can also drop that break.
     */
    public int getMaxLength() { return 0; }
    /**
     * parseDocument calls this after each line with everything built so far, except when lineBreak
     * returned empty text for that line. Returning true stops the loop, and later lines are never
     * parsed.
     */
    public boolean isFull(AttributedString attributedString) { return false; }
    /**
     * Called once by parseDocument before the first line, so a subclass can reset per-document
     * state such as a page count.
     */
    public void beginDocument() {};
    /**
     * Called at the start of every line, empty ones included, before lineBreak, softBreak or
     * parseLine runs for that line.
     */
    public void beginLine() {};
    /**
     * parseLine passes in each span that sits over markup characters: emphasis tokens, escaping
     * backslashes and inline-code backticks. Each span already carries "flag" = "1", and the span
     * prepared for a closing "++" also carries "commentflag". The default leaves these spans
     * unstyled.
     */
    public void styleMarker(TextSpan span) {}
    /**
     * parseLine calls this for each image reference and replaces the reference text with the
     * result. newParagraph is true when the reference starts the line. firstChild is true when at
     * most one char follows it. lastChild is true when it ends exactly where the image processed
     * just before it, which is the next one to the right, begins. The default yields one blank
     * char whose "image" attribute holds the key, and collectImageKeys reads that attribute.
     */
    public AttributedString newImageBlock(String fulltext, String imageid, String originalName, String size, boolean newParagraph, boolean firstChild, boolean lastChild) {
        AttributedString as = new AttributedString(" ");
        TextSpan span = new TextSpan();
        span.attributes.put("image", imageid);
        as.addSpan(span);
        return as;
    }
    /**
     * A null result makes parseLine delete the reference text instead of replacing it, so by
     * default table references vanish from the output.
     */
    public AttributedString newTableBlock(String fulltext, String to) {
        return null;
    }
    /**
     * As with tables, null makes parseLine delete the "![ait:...]" reference; the default
     * therefore hides every such reference.
     */
    public AttributedString newAiBlock() {
        return null;
    }
    /**
     * The default one-blank block stores the link text under "link", not the "1" marker that
     * parseLine uses internally, together with "url" and "title". Any null argument becomes ""
     * first, so readers of the span never see null values.
     */
    public AttributedString newLinkBlock(String fulltext, String text, String url, String title) {
        AttributedString as = new AttributedString(" ");
        TextSpan span = new TextSpan();
        String databaseKey = SheetDatabase.databaseKey;
        if (text == null) text = "";
        if (url == null) url = "";
        if (title == null) title = "";
        span.attributes.put("link", text);
        span.attributes.put("url", url);
        span.attributes.put("title", title);
        as.addSpan(span);
        return as;

    }

    /**
     * parseLine returns this for a horizontal rule line. Whitespace, including the appended break,
     * is trimmed before the rule test, so by default the rule line adds no text at all, not even
     * its line break.
     */
    public AttributedString newEmptyBlock() { return new AttributedString(); }
    /**
     * Base factory that every style hook below falls back to. parseLine also uses it for the
     * paragraph span of an unmarked line, and parseDocument uses it for the span over an empty
     * line's break.
     */
    public TextSpan newNode() { return new TextSpan(); }
    public TextSpan newEmphasis() { return newNode(); }
    public TextSpan newStrongSpan() { return newNode(); }
    public TextSpan newHighlight() { return newNode(); }
    public TextSpan newStrikeSpan() { return newNode(); }
    public TextSpan newCodeSpan() { return newNode(); }
    public TextSpan newCodeBlock() { return newNode(); }
    public TextSpan newHeading(int level) { return newNode(); }
    public TextSpan newQuote() { return newNode(); }
    public TextSpan newUnderlineSpan() { return newNode(); }
    /**
     * intendation counts indentation chars after each run of four blanks has been turned into one
     * tab. Six blanks give a tab and two blanks, so 3; a tab and four blanks give 2.
     */
    public TextSpan newBulletItem(int intendation) { return newNode(); }
    /**
     * The numbered-item hooks get the same indentation count and the parsed number, which is 0
     * when Integer.parseInt failed. The item span covers the whole item, marker included; the
     * marker span covers the "N. " prefix; the number span covers the text after that prefix.
     */
    public TextSpan newOrderedItem(int intendation, int num) { return newNode(); }
    public TextSpan newOrderedMarker(int indentation, int num) { return newNode(); }
    public TextSpan newOrderedNumber(int indentation, int num) { return newNode(); }
    public TextSpan newLinkSpan() { return newNode(); }
    public TextSpan newNoteSpan() { return newNode(); }
    /**
     * The returned text is appended to the raw line before parseLine runs. It therefore becomes
     * part of the parsed text and is covered by the line's block span, and a url or mention at the
     * line's end can run over it.
     */
    public String softBreak(String previousLine, String nextLine) {
        // Appended to every non-empty line that is followed by another line.
        // By default, every new line in the markdown starts a new line in the rendered result.
        return "\n";
    }

    /**
     * An empty return makes parseDocument add nothing for this line and skip isFull. Otherwise the
     * text is appended with a paragraph span from newNode. The method is never called for the last
     * line.
     */
    public String lineBreak(String previousLine, String nextLine) {
        // This function gets called when a new line in the markdown is empty.
        // By default, empty lines in the markdown result in a new line in the rendered results.
        return "\n";
    }
    /**
     * Receives the bullet text with the indentation and the two-char marker removed but the
     * appended break kept. The result becomes the line text, and the bullet span's length is taken
     * from it.
     */
    public String transformBulletText(String originalText) { return originalText; }

    /**
     * Lines are split without break strings. Only lines containing "![img:" are parsed, so the
     * other lines cost nothing. The keys come from whatever the "image" attribute holds after
     * parseLine has replaced references with newImageBlock results. With the default block that
     * attribute is the image key, and duplicate keys collapse in the set.
     */
    public final HashSet collectImageKeys(String input) {
        HashSet keys = new HashSet();
        int start = 0;
        // The limit -1 keeps trailing empty strings, so every line of the input, including a final
        // empty one, is visited.
        String[] lines = input.split("\n", -1);
        String line;
        for(start=0;start<lines.length;start+=1) {
            line = lines[start];
            if (!line.contains("![img:")) continue;
            AttributedString attributedString = parseLine(line);
            int stop = attributedString.text.length();
            if (attributedString.batchDepth > 0) attributedString.sortSpans(true);
            for(Object item : attributedString.spans) {
                TextSpan span = (TextSpan) item;
                // Paragraph spans come from block parsing and carry no image attribute, so they
                // are skipped before any offset checks.
                if (span.paragraph) continue;
                if (span.start + span.length < 0) continue;
                // The loop stops at the first span that starts at or after the end of the text;
                // spans ending before offset 0 are passed over above.
                if (span.start >= stop) break;
                String key = (String)span.attributes.get("image");
                if (key != null) keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Example with the default hooks: "a\n\nb" splits into "a", "" and "b". "a" gets softBreak and
     * becomes "a\n". The empty middle line adds lineBreak's "\n" with a paragraph span. "b" is
     * last, so it gets no break, and the text is "a\n\nb" again.
     */
    public final AttributedString parseDocument(String input) {
        AttributedString attributedString = new AttributedString();
        int start = 0;
        String line;
        String paragraph;
        boolean update;
        // Because of the -1 limit, a trailing newline yields a last empty line, and that line adds
        // nothing since it is last.
        String[] lines = input.split("\n", -1);
        String previousLine = null;
        String nextLine;
        beginDocument();
        for(start=0;start<lines.length;start+=1) {
            line = lines[start];
            if (start < lines.length-1) { nextLine = lines[start+1]; } else { nextLine = null; } // nextLine is needed to determine if softbreak/line break
            update = true;
            beginLine();
            if (TextUtils.isEmpty(line)) {
                // An empty last line gets no break text, so the output does not end with an extra
                // line.
                if (start < lines.length-1) {
                    paragraph = lineBreak(previousLine, nextLine);
                    if (TextUtils.isEmpty(paragraph)) {
                        update = false;
                    } else {
                        AttributedString softbreak = new AttributedString(paragraph);
                        TextSpan emptySpan = newNode();
                        emptySpan.paragraph = true;
                        softbreak.addSpan(emptySpan);
                        attributedString.append(softbreak);
                    }
                }
            } else {
                if (start < lines.length-1) {
                    // The break is appended before parsing, so it lies inside the parsed line and
                    // under its block span instead of sitting between spans.
                    line = new StringBuilder(line).append(softBreak(line, nextLine)).toString();
                }
                attributedString.append(parseLine(line));
            }
            // previousLine keeps the line with its appended break, so the next softBreak or
            // lineBreak call sees that break at its end; an empty line is passed on as "".
            previousLine = line;
            // update is false only when lineBreak produced nothing, which avoids a second isFull
            // call on an unchanged result.
            if (update && isFull(attributedString)) break;
        }
        // parseLine tags the spans over markup chars with "flag" = "1". Every formatter except
        // RichTextFormatter passes those to removeByAttribute before the result is returned.
        if (!(this instanceof RichTextFormatter)) attributedString.removeByAttribute("flag", "1");
        return attributedString;
    }

    /**
     * Works in phases. It truncates to getMaxLength and returns early for a horizontal rule. It
     * then strips one block prefix and records its span, and scans the rest once for inline
     * markup, urls, mentions, inline code and "![xxx:...]" references. Markup still open at the
     * end is closed, the result is built with block spans first and inline spans next, and
     * references are replaced by blocks from right to left.
     */
    public final AttributedString parseLine(String input) {
        int maxLength = getMaxLength();
        // The limit counts chars, not code points, and is applied before any prefix is removed.
        if (maxLength > 0 && input.length() > maxLength) input = input.substring(0, maxLength);
        int start;
        int stop = input.length();
        int codePointAt;
        int codePointBefore;
        // bounds of the line without surrounding whitespace, only used for the horizontal rule check
        for (start = 0; start < stop; start += Character.charCount(codePointAt)) {
            codePointAt = input.codePointAt(start);
            if (!Character.isWhitespace(codePointAt)) break;
        }
        // Both trims step by Character.charCount, so a surrogate pair counts as one code point.
        // For an all-whitespace line start equals stop and the empty string goes to
        // isHorizontalRule.
        for (; stop > start; stop -= Character.charCount(codePointBefore)) {
            codePointBefore = Character.codePointBefore(input, stop);
            if (!Character.isWhitespace(codePointBefore)) break;
        }

        // The trimmed text is used only for this test; all later steps work on the untrimmed
        // input.
        if(isHorizontalRule(input.substring(start, stop))) {
            return newEmptyBlock();
        }
        // spans holds the block-level spans of this line, added to the result first. urlSpans
        // collects the inline style spans and the reference spans in scan order, and both are
        // sorted out at the end.
        List<TextSpan> spans = new ArrayList();
        List<TextSpan> urlSpans = new ArrayList();
        TextSpan span = null;
        String token = null;
        // This flag is set only for a code-block line and turns off all inline markup there.
        // Reference checks still run, because they come before the foundSymbol test in the scan.
        boolean foundSymbol = false;

        if (input.startsWith("#")) {
            // Heading1 is "# ". Heading2 is "## ". ... Heading6 is "###### ".
            if (input.startsWith("###### ")) {
                // Each heading marker needs a blank after the hashes. "#x" or seven hashes match
                // none of these branches, and the line stays a plain paragraph with its "#" chars
                // kept.
                span = newHeading(6);
                token = "###### ";
            } else if (input.startsWith("##### ")) {
                span = newHeading(5);
                token = "##### ";
            } else if (input.startsWith("#### ")) {
                span = newHeading(4);
                token = "#### ";
            } else if (input.startsWith("### ")) {
                span = newHeading(3);
                token = "### ";
            } else if (input.startsWith("## ")) {
                span = newHeading(2);
                token = "## ";
            } else if (input.startsWith("# ")) {
                span = newHeading(1);
                token = "# ";
            }
            if (span != null) {
                // Only the marker is removed; the heading span covers the rest of the line,
                // appended break included.
                input = input.substring(token.length());
                // The scan below stops at the first char that is neither blank nor tab. The
                // appended break counts as such a char, so it is kept.
                if (this instanceof PaginatingFormatter) {
                    // paginated output drops the blanks after the heading marker
                    int size = input.length();
                    for(start=0;start<size;start+=1) {
                        if (!" \t".contains(input.substring(start, start+1))) break;
                    }
                    if (start>=size) {
                        input = "";
                    } else {
                        input = input.substring(start);
                    }
                }
                // The heading span is set after any blank stripping so its length matches the
                // final text.
                span.start = 0;
                span.length = input.length();
                spans.add(span);
            }
        } else if (input.startsWith(">")) {
            // Only ">" followed by a blank starts a quote. ">x" gets a paragraph span and keeps
            // its ">".
            if (input.startsWith("> ")) {
                input = input.substring(2);
                span = newQuote();
                span.start = 0;
                span.length = input.length();
                spans.add(span);
            }
        } else if (input.startsWith("``")) {
            // "``" without a blank is scanned as ordinary text, where each backtick opens or
            // closes inline code.
            if (input.startsWith("`` ")) {
                input = input.substring(3);
                span = newCodeBlock();
                span.start = 0;
                span.length = input.length();
                spans.add(span);
            }
            if (spans.isEmpty() == false) {
                // no inline markup is parsed inside a code block line
                foundSymbol = true;
            }
        } else if (input.startsWith("%%")) {
            // A note needs "%% "; "%%" without a blank stays paragraph text, with inline markup
            // parsed.
            if (input.startsWith("%% ")) {
                input = input.substring(3);
                span = newNoteSpan();
                span.start = 0;
                span.length = input.length();
                spans.add(span);
            }
        } else {
            // leading tabs and blanks give the indentation of list items
            int size = input.length();
            // After this loop start is the number of leading tabs and blanks; it equals size when
            // the line is only blanks.
            for(start=0;start<size;start+=1) {
                if (!"\t ".contains(input.substring(start, start+1))) break;
            }
            String trimmed;
            if (start>=size) {
                trimmed = "";
            } else {
                trimmed = input.substring(start);
            }
            // A bullet needs one of the three ASCII markers or the bullet sign, each followed by a
            // blank, after the indentation.
            if (trimmed.startsWith("- ")
                    || trimmed.startsWith("+ ")
                    || trimmed.startsWith("* ")
                    || trimmed.startsWith("\u2022 ")) {
                // Every four blanks become one tab before counting. Example: "      - a" has six
                // blanks, giving "\t" plus two blanks, so indent 3.
                String indentation = input.substring(0, start).replace("    ", "\t");
                int indent = indentation.length();
                // Unlike numbered items, bullets lose their indentation and marker. "  - a\n"
                // becomes "a\n" with a bullet span of length 2.
                input = transformBulletText(input.substring(start + 2));
                span = newBulletItem(indent);
                span.start = 0;
                span.length = input.length();
                spans.add(span);
            } else {
                // indexOf finds the first ". ", so "1. 2. x" is item 1 with text "2. x". dot must
                // be at least 1, so a line that starts with ". " is not an item.
                int dot = trimmed.indexOf(". ");
                if (dot > 0) {
                    String noInt = trimmed.substring(0, dot);
                    // The prefix before ". " must pass isCanonicalInteger, so "a. b" stays a
                    // paragraph.
                    if (isCanonicalInteger(noInt)) {
                        String databaseKey = SheetDatabase.databaseKey;
                        int n = 0;
                        try {
                            // If parseInt throws, n stays 0 and the hooks receive 0.
                            n = Integer.parseInt(noInt);
                        } catch (Exception e) {
                        }
                        // Numbered items keep their marker in the text and only lose the
                        // indentation. Example: "  12. ab\n" gives item "12. ab\n", length 7. The
                        // item span is 0 to 7, the marker span 0 to 4 covering "12. ", and the
                        // number span starts at 4 with length 3 covering "ab\n".
                        String item = input.substring(start);
                        String indentation = input.substring(0, start).replace("    ", "\t");
                        int indent = indentation.length();

                        span = newOrderedItem(indent, n);
                        span.start = 0;
                        span.length = item.length();
                        spans.add(span);

                        span = newOrderedMarker(indent, n);
                        span.start = 0;
                        span.length = noInt.length() + 2;
                        spans.add(span);

                        span = newOrderedNumber(indent, n);
                        span.start = noInt.length() + 2;
                        span.length = item.length() - noInt.length() - 2;
                        spans.add(span);

                        input = item;
                    }
                }
            }
        }
        if (spans.isEmpty()) {
            // lines without a block marker are plain paragraphs
            span = newNode();
            // The paragraph flag is what collectImageKeys checks to skip these spans.
            span.paragraph = true;
            span.start = 0;
            span.length = input.length();
            spans.add(span);
        }

        // size is the length after prefix removal, so every inline offset below is relative to the
        // stripped text that becomes the result.
        int size = input.length();
        // The stack holds a MarkupState for each emphasis token still open, innermost on top.
        // pendingText is the token, depth is its position, startStyle is the span prepared for the
        // closing token, and endStyle is the style for the text in between. Only the top entry can
        // be closed. inUrl, inUser and inCode describe the state before the current char.
        Stack inputList = new Stack();
        MarkupState state = null;
        boolean inUrl = false;
        boolean inUser = false;
        boolean inCode = false;
        // Each of these holds -1 when unset. lengthAtUrlStart is where the url link begins,
        // userNameStart is the start of the word before "@", inUserStart is the "@" position, and
        // inCodeStart is the opening backtick.
        int lengthAtUrlStart = -1;
        int userNameStart = -1;
        int inUserStart = -1;
        int inCodeStart = -1;
        int currentStop;

        // Each branch sets how many chars it consumed. A value of 0 makes the next pass re-read
        // the same char in a new state, as when "*" ends a mention. A backslash on the last char
        // sets currentStop to size + 1, which also ends the loop.
        for (int position = 0; position < size; position = currentStop) {
            currentStop = position + 1;
            String oneChar = input.substring(position, currentStop);
            // Near the end these strings fall back to shorter ones, so substring never runs past
            // the end and a longer token simply fails to match.
            String twoChars = position < size - 1 ? input.substring(position, position + 2) : oneChar;
            String threeChars = position < size - 2 ? input.substring(position, position + 3) : twoChars;
            String sixChars;
            if (position < size - 5) {
                sixChars = input.substring(position, position + 6);
            } else {
                sixChars = threeChars;
            }
            BoolRef fghIsInAbsoluteUrl = new BoolRef();
            BoolRef fghIsInUser = new BoolRef();
            BoolRef fghIsInAnyRegularPreformat = new BoolRef();
            // An image reference has the form key?name?WxH?size, and every part after the key is
            // optional. Example: "![img:K?a.jpg?640x480?m]" gives key K, name "a.jpg", w 640, h
            // 480 and size "m". Without any "?", the whole text is the key and the name is "".
            if ("![img:".equals(sixChars)) {
                String reference = input.substring(position);
                // endIndex is the first "]" after the reference start. Without one, the six chars
                // of "![img:" are skipped as plain text and the url, mention and code states stay
                // as they were.
                int endIndex = reference.indexOf("]");
                boolean matched;
                int consumed;
                if (endIndex < 0) {
                    fghIsInAbsoluteUrl.value = inUrl;
                    fghIsInAnyRegularPreformat.value = inCode;
                    fghIsInUser.value = inUser;
                    matched = false;
                    consumed = 6;
                } else {
                    // blockLength covers "![img:" through the closing "]", so the whole reference
                    // is consumed at once.
                    int blockLength = endIndex + 1;
                    String imageid = reference.substring(6, endIndex);
                    // fulltext rebuilds the exact source text of the reference so the hooks can
                    // fall back to it.
                    String fulltext = "![img:" + imageid + "]";
                    // key?original name?WIDTHxHEIGHT?size
                    int questionPosition = imageid.indexOf("?");
                    String size2;
                    String originalName;
                    int w;
                    int h;
                    // Each part is split off at the first remaining "?", so a "?" inside the name
                    // ends the name early.
                    if (questionPosition >= 0) {
                        String key = imageid.substring(0, questionPosition);
                        String rest = imageid.substring(questionPosition + 1);
                        int secondQuestion = rest.indexOf("?");
                        if (secondQuestion >= 0) {
                            originalName = rest.substring(0, secondQuestion);
                            String dimensions = rest.substring(secondQuestion + 1);
                            int thirdQuestion = dimensions.indexOf("?");
                            if (thirdQuestion >= 0) {
                                size2 = dimensions.substring(thirdQuestion + 1);
                                dimensions = dimensions.substring(0, thirdQuestion);
                            } else {
                                size2 = "";
                            }
                            // The dimensions split at the first "x"; a side that does not parse
                            // stays 0, which makes the file lookup below run.
                            int xPosition = dimensions.indexOf("x");
                            if (xPosition >= 0) {
                                String databaseKey = SheetDatabase.databaseKey;
                                w = 0;
                                try {
                                    w = Integer.parseInt(dimensions.substring(0, xPosition));
                                } catch (Exception e) {
                                }
                                h = 0;
                                try {
                                    h = Integer.parseInt(dimensions.substring(xPosition + 1));
                                } catch (Exception e) {
                                }
                            } else {
                                h = 0;
                                w = 0;
                            }
                            imageid = key;
                        } else {
                            originalName = rest;
                            imageid = key;
                            size2 = "";
                            w = 0;
                            h = 0;
                        }
                    } else {
                        originalName = "";
                        size2 = "";
                        w = 0;
                        h = 0;
                    }
                    // A key shorter than 32 chars is not a reference; the six opening chars are
                    // skipped as plain text, and the rest of the reference is scanned normally.
                    if (imageid.length() >= 32) {
                        fghIsInAbsoluteUrl.value = false;
                        fghIsInUser.value = false;
                        fghIsInAnyRegularPreformat.value = false;
                        int bitmapWidth;
                        int bitmapHeight;
                        // The file is read only when a side is missing from the text. Decoding
                        // bounds only gives the size without loading pixels.
                        if (w == 0 || h == 0) {
                            File file = AttachmentCache.getInstance().getOriginal(imageid);
                            if (file != null) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true; // tells BitmapFactory to decode only the boundaries
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                int outWidth = options.outWidth;
                                bitmapHeight = options.outHeight;
                                try {
                                    // check EXIF rotation
                                    int orientation = new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                    // EXIF orientation 6 or 8 means the picture is turned 90 or
                                    // 270 degrees, so the sides are swapped. A 4000x3000 file with
                                    // orientation 6 is stored as w 3000 and h 4000.
                                    if (orientation == 6 || orientation == 8) {
                                        // rotated 90 or 270
                                        bitmapWidth = bitmapHeight;
                                        bitmapHeight = outWidth;
                                    } else {
                                        bitmapWidth = outWidth;
                                    }
                                } catch (IOException e) {
                                    // If ExifInterface cannot read the file, the width is used
                                    // unrotated.
                                    bitmapWidth = outWidth;
                                }
                                // A failed decode reports a side of 0 or less; the numbers from
                                // the reference text are used instead, which may themselves be 0.
                                if (bitmapWidth <= 0 || bitmapHeight <= 0) {
                                    bitmapWidth = w;
                                    bitmapHeight = h;
                                }
                            } else {
                                bitmapWidth = w;
                                bitmapHeight = h;
                            }
                        } else {
                            bitmapWidth = w;
                            bitmapHeight = h;
                        }

                        // The span is only a marker for the replacement pass at the end of this
                        // method. Every value is stored as a string, and the "image" value "1"
                        // sets it apart from the default newImageBlock span.
                        span = new TextSpan();
                        HashMap attributes = span.attributes;
                        attributes.put("image", "1");
                        attributes.put("key", imageid);
                        attributes.put("original_name", originalName);
                        attributes.put("w", String.valueOf(bitmapWidth));
                        attributes.put("h", String.valueOf(bitmapHeight));
                        String databaseKey = SheetDatabase.databaseKey;
                        attributes.put("size", size2 != null ? size2 : "");
                        attributes.put("fulltext", fulltext);
                        span.start = position;
                        consumed = span.length = blockLength;
                        urlSpans.add(span);
                        matched = true;
                    } else {
                        fghIsInAbsoluteUrl.value = inUrl;
                        fghIsInUser.value = inUser;
                        fghIsInAnyRegularPreformat.value = inCode;
                        matched = false;
                        consumed = 6;
                    }
                }
                currentStop = consumed + position;
                // An embedded block ends every open markup. Each open token's style runs from just
                // after the token to the end of the reference. Example: for "**a" plus a 10-char
                // reference, the bold style starts at 2 with length 13 - 0 - 2 = 11. No span is
                // added for a closing token.
                if (matched) {
                    // an embedded block closes every open markup span
                    while(inputList.isEmpty() == false) {
                        // The end span is reused rather than copied, so after this the state must
                        // not be used again; it is already off the stack.
                        state = (MarkupState) inputList.pop();
                        span = state.endStyle;
                        span.start = state.pendingText.length() + state.depth;
                        span.length = currentStop - state.depth - state.pendingText.length();
                        if (span.length > 0) urlSpans.add(span);
                    }
                }
            } else if ("![lnk:".equals(sixChars)) {
                // Link references take the form text?url?title. Unlike images, they need no key
                // length: any closing "]" makes them match.
                String reference = input.substring(position);
                int endIndex = reference.indexOf("]");
                boolean matched;
                int consumed;
                if (endIndex < 0) {
                    fghIsInAbsoluteUrl.value = inUrl;
                    fghIsInUser.value = inUser;
                    fghIsInAnyRegularPreformat.value = inCode;
                    matched = false;
                    consumed = 6;
                } else {
                    consumed = endIndex + 1;
                    String text = reference.substring(6, endIndex);
                    String fulltext = "![lnk:" + text + "]";
                    // text?url?title
                    String url;
                    String title;
                    // Without "?", the whole text is the link text and url and title are "". A
                    // second "?" splits url from title, so a title may itself contain "?".
                    int questionPosition = text.indexOf("?");
                    if (questionPosition >= 0) {
                        String linkText = text.substring(0, questionPosition);
                        String rest = text.substring(questionPosition + 1);
                        int secondQuestion = rest.indexOf("?");
                        if (secondQuestion >= 0) {
                            url = rest.substring(0, secondQuestion);
                            title = rest.substring(secondQuestion + 1);
                            text = linkText;
                        } else {
                            url = rest;
                            text = linkText;
                            title = "";
                        }
                    } else {
                        title = "";
                        url = "";
                    }
                    // Unescaping runs after the split, so escaped text can carry chars that would
                    // otherwise break the parts.
                    text = DisplayUtils.unescape(text);
                    url = DisplayUtils.unescape(url);
                    title = DisplayUtils.unescape(title);
                    fghIsInAbsoluteUrl.value = false;
                    fghIsInUser.value = false;
                    fghIsInAnyRegularPreformat.value = false;
                    span = new TextSpan();
                    HashMap attributes = span.attributes;
                    attributes.put("link", "1");
                    attributes.put("text", text);
                    attributes.put("url", url);
                    attributes.put("title", title);
                    attributes.put("fulltext", fulltext);
                    span.start = position;
                    span.length = consumed;
                    urlSpans.add(span);
                    matched = true;
                }
                currentStop = position + consumed;
                if (matched) {
                    while(inputList.isEmpty() == false) {
                        state = (MarkupState) inputList.pop();
                        span = state.endStyle;
                        span.start = state.pendingText.length() + state.depth;
                        span.length = currentStop - state.depth - state.pendingText.length();
                        if (span.length > 0) urlSpans.add(span);
                    }
                }
            } else if ("![ait:".equals(sixChars)) {
                // AI references take the form guid?context and split at the first "?". They match
                // whenever a "]" follows, and they close open markup like the other references.
                String reference = input.substring(position);
                int endIndex = reference.indexOf("]");
                int consumed;
                boolean matched;
                if (endIndex < 0) {
                    fghIsInAbsoluteUrl.value = inUrl;
                    fghIsInUser.value = inUser;
                    fghIsInAnyRegularPreformat.value = inCode;
                    consumed = 6;
                    matched = false;
                } else {
                    consumed = endIndex + 1;
                    String guid = reference.substring(6, endIndex);
                    String fulltext = "![ait:" + guid + "]";
                    // guid?context
                    String context;
                    int questionPosition = guid.indexOf("?");
                    if (questionPosition >= 0) {
                        String id = guid.substring(0, questionPosition);
                        context = guid.substring(questionPosition + 1);
                        guid = id;
                    } else {
                        context = "";
                    }
                    fghIsInAbsoluteUrl.value = false;
                    fghIsInUser.value = false;
                    fghIsInAnyRegularPreformat.value = false;
                    span = new TextSpan();
                    HashMap attributes = span.attributes;
                    attributes.put("ai", "1");
                    attributes.put("guid", guid);
                    attributes.put("context", context);
                    attributes.put("fulltext", fulltext);
                    span.start = position;
                    span.length = consumed;
                    urlSpans.add(span);
                    matched = true;
                }
                currentStop = position + consumed;
                if (matched) {
                    while(inputList.isEmpty() == false) {
                        state = (MarkupState) inputList.pop();
                        // Here and in the next two reference kinds, the open markup is closed with
                        // copies of the end spans.
                        span = new TextSpan(state.endStyle);
                        span.start = state.pendingText.length() + state.depth;
                        span.length = currentStop - state.depth - state.pendingText.length();
                        if (span.length > 0) urlSpans.add(span);
                    }
                }
            } else if ("![aic:".equals(sixChars)) {
                // Same form and handling as "![ait:", but the span is tagged "ai_confirm". The
                // replacement pass deletes that text outright.
                String reference = input.substring(position);
                int endIndex = reference.indexOf("]");
                boolean matched;
                int consumed;
                if (endIndex < 0) {
                    fghIsInAbsoluteUrl.value = inUrl;
                    fghIsInUser.value = inUser;
                    fghIsInAnyRegularPreformat.value = inCode;
                    matched = false;
                    consumed = 6;
                } else {
                    consumed = endIndex + 1;
                    String guid = reference.substring(6, endIndex);
                    String fulltext = "![aic:" + guid + "]";
                    // guid?context
                    String context;
                    int questionPosition = guid.indexOf("?");
                    if (questionPosition >= 0) {
                        String id = guid.substring(0, questionPosition);
                        context = guid.substring(questionPosition + 1);
                        guid = id;
                    } else {
                        context = "";
                    }
                    fghIsInAbsoluteUrl.value = false;
                    fghIsInUser.value = false;
                    fghIsInAnyRegularPreformat.value = false;
                    span = new TextSpan();
                    HashMap attributes = span.attributes;
                    attributes.put("ai_confirm", "1");
                    attributes.put("guid", guid);
                    attributes.put("context", context);
                    attributes.put("fulltext", fulltext);
                    span.start = position;
                    span.length = consumed;
                    urlSpans.add(span);
                    matched = true;
                }
                currentStop = position + consumed;
                if (matched) {
                    while(inputList.isEmpty() == false) {
                        state = (MarkupState) inputList.pop();
                        span = new TextSpan(state.endStyle);
                        span.start = state.pendingText.length() + state.depth;
                        span.length = currentStop - state.depth - state.pendingText.length();
                        if (span.length > 0) urlSpans.add(span);
                    }
                }
            } else if ("![tbl:".equals(sixChars)) {
                // Everything between "![tbl:" and "]" is stored whole as "text" and later handed
                // to newTableBlock.
                String reference = input.substring(position);
                int endIndex = reference.indexOf("]");
                int consumed;
                boolean matched;
                if (endIndex < 0) {
                    fghIsInAbsoluteUrl.value = inUrl;
                    fghIsInUser.value = inUser;
                    fghIsInAnyRegularPreformat.value = inCode;
                    consumed = 6;
                    matched = false;
                } else {
                    consumed = endIndex + 1;
                    String to = reference.substring(6, endIndex);
                    String fulltext = "![tbl:" + to + "]";
                    fghIsInAbsoluteUrl.value = false;
                    fghIsInUser.value = false;
                    fghIsInAnyRegularPreformat.value = false;
                    span = new TextSpan();
                    HashMap attributes = span.attributes;
                    attributes.put("table", "1");
                    attributes.put("text", to);
                    attributes.put("fulltext", fulltext);
                    span.start = position;
                    span.length = consumed;
                    urlSpans.add(span);
                    matched = true;
                }
                currentStop = position + consumed;
                if (matched) {
                    while(inputList.isEmpty() == false) {
                        state = (MarkupState) inputList.pop();
                        span = new TextSpan(state.endStyle);
                        span.start = state.pendingText.length() + state.depth;
                        span.length = currentStop - state.depth - state.pendingText.length();
                        if (span.length > 0) urlSpans.add(span);
                    }
                }
            } else if (foundSymbol == false) {
                // The new-state flags start as copies of the current state; a branch below changes
                // only the flag whose state it ends or begins.
                fghIsInAbsoluteUrl.value = inUrl;
                fghIsInUser.value = inUser;
                fghIsInAnyRegularPreformat.value = inCode;
                int consumed;
                // The labelled block lets each case leave early with its consumed count set.
                scan: {
                    // Inside inline code only a backtick matters. Outside it, a backtick opens
                    // code, and every other char goes through url, mention and markup handling.
                    if (inCode || !oneChar.equals("`")) {
                        if (!inCode) {
                            // A url is detected at "://". Its link span starts where
                            // findWordBoundary points for the character before, and ends
                            // before the character that stops it or at the end of the line.
                            if (!inUrl && threeChars.equals("://")) {
                                // start of an absolute url
                                fghIsInAbsoluteUrl.value = true;
                                // The "://" is consumed whole so its colons are never read as the
                                // "::" highlight token.
                                consumed = 3;
                            } else {
                                if (inUrl) {
                                    // While in a url, the listed brackets and a blank end it. The
                                    // ending char is consumed and gets no markup handling.
                                    if ("\uff08\uff09<>{}() ".contains(oneChar)) {
                                        // brackets and blanks end the url
                                        fghIsInAbsoluteUrl.value = false;
                                        consumed = 1;
                                        break scan;
                                    }
                                    // Single "_" or "*" and every other char stay part of the url.
                                    // Only the doubled tokens "__", "**", "++" and "::" end it,
                                    // and they fall through to be parsed as markup in the same
                                    // step; "~~" does not end a url.
                                    if (!twoChars.equals("__") && !twoChars.equals("**") && !twoChars.equals("++") && !twoChars.equals("::")) {
                                        consumed = 1;
                                        break scan;
                                    }
                                    // a markup token ends the url and is parsed below
                                    fghIsInAbsoluteUrl.value = false;
                                } else {
                                    // Any "@" outside a mention starts a candidate. Whether a word
                                    // stands before it is checked at the transition below.
                                    if (!inUser && oneChar.equals("@")) {
                                        fghIsInUser.value = true;
                                        consumed = 1;
                                        break scan;
                                    }
                                    if (inUser) {
                                        // With 0 consumed, the next pass sees the same "*" while
                                        // out of the mention and opens or closes emphasis with it.
                                        if (oneChar.equals("*") || twoChars.equals("**")) {
                                            // re-read this character outside of the mention
                                            fghIsInUser.value = false;
                                            consumed = 0;
                                            break scan;
                                        }
                                        // Mention text is ASCII letters, digits, "-" and "."; any
                                        // other char, "_" included, ends the mention and is
                                        // handled as markup in this same step.
                                        if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(oneChar) || "-.".contains(oneChar)) {
                                            consumed = 1;
                                            break scan;
                                        }
                                        fghIsInUser.value = false;
                                    }
                                }
                                // A backslash escapes the next char unless "![" follows. Before a
                                // reference, it is taken as a plain char and the reference is
                                // still parsed on the next pass.
                                if (!oneChar.equals("\\") || "\\![".equals(threeChars)) {
                                    boolean closed;
                                    // Only the innermost open token can be closed, so in "**a _b**
                                    // c_" the first "**" after b opens a new bold instead of
                                    // closing the outer one.
                                    if (inputList.isEmpty() == false) {
                                        state = (MarkupState) inputList.lastElement();
                                        // A one-char token also closes on the first char of a
                                        // pair: an open "*" is closed by the first "*" of "**",
                                        // consuming 1.
                                        if (state.pendingText.equals(oneChar) || state.pendingText.equals(twoChars)) {
                                            // closing token of the innermost open markup
                                            span = state.startStyle;
                                            span.start = position;
                                            span.length = state.pendingText.length();
                                            urlSpans.add(span);
                                            span = state.endStyle;
                                            span.start = state.pendingText.length() + state.depth;
                                            span.length = position - state.depth - state.pendingText.length();
                                            if (span.length > 0) urlSpans.add(span);
                                            consumed = state.pendingText.length();
                                            inputList.pop();
                                            closed = true;
                                        } else {
                                            closed = false;
                                            consumed = 1;
                                        }
                                    } else {
                                        closed = false;
                                        consumed = 1;
                                    }
                                    if (closed == false) {
                                        // Doubled tokens are tested before the single "_" and "*",
                                        // so "**" opens bold and not two italics. A char that
                                        // matches no token consumes 1 and opens nothing.
                                        if (twoChars.equals("__") || twoChars.equals("**")) {
                                            // bold
                                            state = new MarkupState();
                                            state.pendingText = twoChars;
                                            state.depth = position;

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            state.startStyle = span;

                                            state.endStyle = newStrongSpan();
                                            inputList.push(state);

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            span.start = position;
                                            span.length = 2;
                                            urlSpans.add(span);
                                            consumed = 2;
                                        } else if (twoChars.equals("++")) {
                                            // underline
                                            state = new MarkupState();
                                            state.pendingText = twoChars;
                                            state.depth = position;

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            // Only the span for the closing "++" gets
                                            // "commentflag"; the opening marker span added below
                                            // does not.
                                            span.attributes.put("commentflag", "1");
                                            styleMarker(span);
                                            state.startStyle = span;

                                            state.endStyle = newUnderlineSpan();
                                            inputList.push(state);

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            span.start = position;
                                            span.length = 2;
                                            urlSpans.add(span);
                                            consumed = 2;
                                        } else if (twoChars.equals("~~")) {
                                            // strikethrough
                                            state = new MarkupState();
                                            state.pendingText = twoChars;
                                            state.depth = position;

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            state.startStyle = span;

                                            state.endStyle = newStrikeSpan();
                                            inputList.push(state);

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            span.start = position;
                                            span.length = 2;
                                            urlSpans.add(span);
                                            consumed = 2;
                                        } else if (twoChars.equals("::")) {
                                            // highlight
                                            state = new MarkupState();
                                            state.pendingText = twoChars;
                                            state.depth = position;

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            state.startStyle = span;

                                            state.endStyle = newHighlight();
                                            inputList.push(state);

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            span.start = position;
                                            span.length = 2;
                                            urlSpans.add(span);
                                            consumed = 2;
                                        } else if (oneChar.equals("_") || oneChar.equals("*")) {
                                            // italic
                                            state = new MarkupState();
                                            state.pendingText = oneChar;
                                            state.depth = position;

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            state.startStyle = span;

                                            state.endStyle = newEmphasis();
                                            inputList.push(state);

                                            span = new TextSpan();
                                            span.attributes.put("flag", "1");
                                            styleMarker(span);
                                            span.start = position;
                                            span.length = 1;
                                            urlSpans.add(span);
                                            consumed = 1;
                                        }
                                    }
                                } else {
                                    // a backslash escapes the next character and is hidden itself
                                    span = new TextSpan();
                                    // Consuming two chars skips the escaped char, so it can never
                                    // open markup, a url, a mention or inline code. Only the
                                    // backslash gets a marker span.
                                    span.attributes.put("flag", "1");
                                    styleMarker(span);
                                    span.start = position;
                                    span.length = 1;
                                    urlSpans.add(span);
                                    consumed = 2;
                                }
                            }
                        } else if (oneChar.equals("`")) {
                            // end of inline code
                            fghIsInAnyRegularPreformat.value = false;
                            // The closing backtick is consumed here; its marker span and the code
                            // span are added at the transition below.
                            consumed = 1;
                        } else {
                            // Inside inline code each char is taken literally, one at a time.
                            consumed = 1;
                        }
                    } else {
                        // start of inline code
                        fghIsInAnyRegularPreformat.value = true;
                        // The opening backtick's position is stored at the transition below, and
                        // nothing more is done here.
                        consumed = 1;
                    }
                }
                // This covers the plain-scan branch; the reference branches have already set
                // currentStop.
                currentStop = position + consumed;
            }

            // Check for the start/stop of absolute URLs, user mentions or code sections.
            if (inUrl == false && fghIsInAbsoluteUrl.value) {
                // A negative result from findWordBoundary means the url gets no link span when it
                // ends.
                lengthAtUrlStart = findWordBoundary(position - 1, input);
            } else if (inUrl == true && fghIsInAbsoluteUrl.value == false) {
                // When the url ends, position is the ending char, and that char is left out of the
                // link. Example: a start of 4 and a blank at 12 give a length of 8.
                if (lengthAtUrlStart >= 0) {
                    span = newLinkSpan();
                    span.start = lengthAtUrlStart;
                    span.length = position - lengthAtUrlStart;
                    urlSpans.add(span);
                }
                lengthAtUrlStart = -1;
            } else if (inUser == false && fghIsInUser.value) {
                // Without a word before the "@", findWordStart returns a negative value and the
                // mention is cancelled in this same step.
                userNameStart = findWordStart(position - 1, input);
                if (userNameStart < 0) {
                    fghIsInUser.value = false;
                } else {
                    inUserStart = position;
                }
            } else if (inUser == true && fghIsInUser.value == false) {
                // inUserStart must be positive, which holds because a mention word needs at least
                // one char before the "@".
                if (userNameStart >= 0 && inUserStart > 0) {
                    String mention = stripTrailingDashesAndDots(input.substring(inUserStart + 1, position));
                    if (mention.contains(".")) {
                        // drop underscore markup opened inside the mention
                        if (inputList.isEmpty() == false) {
                            state = (MarkupState) inputList.lastElement();
                            while (state != null && state.depth > userNameStart && (state.pendingText.equals("_") || state.pendingText.equals("__"))) {
                                inputList.pop();
                                if (inputList.isEmpty() == false) {
                                    state = (MarkupState) inputList.lastElement();
                                    continue;
                                }
                                state = null;
                            }
                        }

                        // Spans added after the address's word start are removed, including the
                        // marker spans of the dropped underscores. The loop stops at a reference
                        // span so embedded blocks survive.
                        while (urlSpans.isEmpty() == false) {
                            span = urlSpans.get(urlSpans.size() - 1);
                            HashMap attributes = span.attributes;
                            if (span.start <= userNameStart || "1".equals(attributes.get("image")) || "1".equals(attributes.get("link"))
                                    || "1".equals(attributes.get("ai"))
                                    || ("1".equals(attributes.get("ai_confirm")) || "1".equals(attributes.get("table")))) {
                                break;
                            }
                            urlSpans.remove(urlSpans.size() - 1);
                        }

                        span = newLinkSpan();
                        span.start = userNameStart;
                        // The link runs from userNameStart through the "@" and the mention text as
                        // returned by stripTrailingDashesAndDots. Example:
                        // userNameStart 2, "@" at 5 and "a.com" give length 5 + 5 - 2 + 1 = 9,
                        // covering positions 2 to 10.
                        span.length = mention.length() + inUserStart - userNameStart + 1;
                        urlSpans.add(span);
                        userNameStart = -1;
                        inUserStart = -1;
                    } else if (oneChar.equals("@")) {
                        userNameStart = findWordStart(position - 1, input);
                        if (userNameStart < 0) {
                            fghIsInUser.value = false;
                        } else {
                            fghIsInUser.value = true;
                            inUserStart = position;
                        }
                    } else {
                        // A mention without a dot ended by any other char is dropped, and plain
                        // scanning resumes.
                        userNameStart = -1;
                        inUserStart = -1;
                    }
                }
            } else if (inCode == false && fghIsInAnyRegularPreformat.value) {
                // The backtick's position is kept until the closing backtick arrives or the line
                // ends.
                inCodeStart = position;
            } else if (inCode == true && fghIsInAnyRegularPreformat.value == false) {
                // Example: "`ab`" opens at 0 and closes at 3. Both backticks get marker spans, and
                // the code span starts at 1 with length 3 - 0 - 1 = 2.
                if (inCodeStart >= 0) {
                    span = new TextSpan();
                    span.attributes.put("flag", "1");
                    styleMarker(span);
                    span.start = inCodeStart;
                    span.length = 1;
                    urlSpans.add(span);

                    span = newCodeSpan();
                    span.start = inCodeStart + 1;
                    span.length = position - inCodeStart - 1;
                    urlSpans.add(span);

                    span = new TextSpan();
                    span.attributes.put("flag", "1");
                    styleMarker(span);
                    span.start = position;
                    span.length = 1;
                    urlSpans.add(span);
                }
                inCodeStart = -1;
            }
            // The new states become the current ones only after the transitions above have
            // compared the old and new values.
            inUrl = fghIsInAbsoluteUrl.value;
            inUser = fghIsInUser.value;
            inCode = fghIsInAnyRegularPreformat.value;
        }

        // A url still open at the end runs to the end of the line. Since "\n" does not end a url,
        // an appended soft break falls inside the link.
        if (inUrl == true && lengthAtUrlStart >= 0) {
            span = newLinkSpan();
            span.start = lengthAtUrlStart;
            span.length = size - lengthAtUrlStart;
            urlSpans.add(span);
        } else if (inUser == true && userNameStart >= 0 && inUserStart > 0) {
            // Same rules as a mention ended in the loop, measured to the end of the line.
            String mention = stripTrailingDashesAndDots(input.substring(inUserStart + 1, size));
            if (mention.contains(".")) {
                if (inputList.isEmpty() == false) {
                    state = (MarkupState) inputList.lastElement();
                    while (state != null && state.depth > userNameStart && (state.pendingText.equals("_") || state.pendingText.equals("__"))) {
                        inputList.pop();
                        if (inputList.isEmpty() == false) {
                            state = (MarkupState) inputList.lastElement();
                            continue;
                        }
                        state = null;
                    }
                }

                while (urlSpans.isEmpty() == false) {
                    span = urlSpans.get(urlSpans.size() - 1);
                    HashMap attributes = span.attributes;
                    if (span.start <= userNameStart || "1".equals(attributes.get("image")) || "1".equals(attributes.get("link")) || "1".equals(attributes.get("ai"))
                            || "1".equals(attributes.get("ai_confirm")) || "1".equals(attributes.get("table"))) {
                        break;
                    }
                    urlSpans.remove(urlSpans.size() - 1);
                }

                span = newLinkSpan();
                span.start = userNameStart;
                span.length = mention.length() + inUserStart - userNameStart + 1;
                urlSpans.add(span);
            }
        } else if (inCode == true && inCodeStart >= 0) {
            // An unclosed backtick gets only the opening marker, and the code runs to the end of
            // the line.
            span = new TextSpan();
            span.attributes.put("flag", "1");
            styleMarker(span);
            span.start = inCodeStart;
            span.length = 1;
            urlSpans.add(span);

            span = newCodeSpan();
            span.start = inCodeStart + 1;
            span.length = size - inCodeStart - 1;
            urlSpans.add(span);
        }
        while(inputList.isEmpty() == false) {
            // markup left open runs to the end of the line
            state = (MarkupState) inputList.pop();
            // Example: "*ab" has size 3 and depth 0, so the italic runs from 1 with length 3 - 0 -
            // 1 = 2.
            span = state.endStyle;
            span.start = state.pendingText.length() + state.depth;
            span.length = size - state.depth - state.pendingText.length();
            if (span.length > 0) urlSpans.add(span);
        }

        // Block spans go in directly and are sorted before any inline span is added. The cached
        // spannables are cleared because spans was changed without addSpan.
        AttributedString attributedString = new AttributedString(input);
        attributedString.spans.addAll(spans);
        attributedString.sortSpans(false);
        attributedString.cachedSpannable = null;
        attributedString.cachedPlainSpannable = null;

        // Reference spans are set aside here so their text can be replaced after all style spans
        // are in place.
        List<TextSpan> replacementSpans = new ArrayList();
        if (urlSpans.isEmpty() == false) {
            // The walk runs from last to first. The replacement list therefore holds references
            // from rightmost to leftmost, so each replacement changes only text to the right of
            // the references still waiting, and their offsets stay valid.
            for(int index = urlSpans.size() - 1; index >= 0; index -= 1) {
                span = urlSpans.get(index);
                if (!"1".equals(span.attributes.get("image")) && !"1".equals(span.attributes.get("link")) && !"1".equals(span.attributes.get("ai"))
                        && !"1".equals(span.attributes.get("ai_confirm")) && !"1".equals(span.attributes.get("table"))) {
                    attributedString.addSpan(span);
                } else {
                    replacementSpans.add(span);
                }
            }
        }
        if (replacementSpans.isEmpty() == false) {
            // Holds the start of the image replaced just before, which is the next image to the
            // right; -1 until one is replaced.
            int endOfPreviousNewBlockSpan = -1;
            for(TextSpan spanInner : replacementSpans) {
                span = spanInner;
                HashMap attributes = span.attributes;
                String fulltext = (String) attributes.get("fulltext");
                if ("1".equals(attributes.get("image"))) {
                    String imageid = (String) attributes.get("key");
                    String originalName = (String) attributes.get("original_name");
                    String size2 = (String) attributes.get("size");
                    String w2 = (String) attributes.get("w");
                    String databaseKey = SheetDatabase.databaseKey;
                    try {
                        Integer.parseInt(w2);
                    } catch(Exception e) {

                    }
                    String h2 = (String) attributes.get("h");
                    try {
                        Integer.parseInt(h2);
                    } catch(Exception e) {

                    }
                    // Example: references at 0-40 and 40-80 in an 81-char line. The right one goes
                    // first: 80 >= 80 makes firstChild true, and the text shrinks to 42 chars with
                    // the default one-char block. For the left one, newParagraph is true, 40 >= 41
                    // is false, and lastChild is true since 40 equals 40.
                    AttributedString imageBlock = newImageBlock(fulltext, imageid, originalName, size2, span.start == 0, span.start + span.length >= attributedString.text.length()-1, span.start + span.length == endOfPreviousNewBlockSpan);
                    attributedString.replaceRange(imageBlock, span.start, span.length);
                    endOfPreviousNewBlockSpan = span.start;
                } else if ("1".equals(attributes.get("link"))) {
                    // Link blocks get the unescaped text, url and title stored during the scan,
                    // and the whole reference is replaced.
                    AttributedString linkBlock = newLinkBlock(fulltext, (String)attributes.get("text"), (String)attributes.get("url"), (String)attributes.get("title"));
                    attributedString.replaceRange(linkBlock, span.start, span.length);
                } else if ("1".equals(attributes.get("ai"))) {
                    String guid = (String) attributes.get("guid");
                    String context = (String) attributes.get("context");
                    // A null block from newAiBlock deletes the reference text, as the default
                    // does.
                    AttributedString confirmBlock = newAiBlock();
                    if (confirmBlock != null) {
                        attributedString.replaceRange(confirmBlock, span.start, span.length);
                    } else {
                        attributedString.deleteRange(span.start, span.length);
                    }
                } else if ("1".equals(attributes.get("ai_confirm"))) {
                    String guid = (String) attributes.get("guid");
                    String context = (String) attributes.get("context");
                    // Confirmation references are always deleted and get no block.
                    attributedString.deleteRange(span.start, span.length);
                } else if ("1".equals(attributes.get("table"))) {
                    // Table references are replaced the same way; a null from newTableBlock
                    // deletes them.
                    AttributedString tableBlock = newTableBlock(fulltext, (String) attributes.get("text"));
                    if (tableBlock != null) {
                        attributedString.replaceRange(tableBlock, span.start, span.length);
                    } else {
                        attributedString.deleteRange(span.start, span.length);
                    }
                }
            }
        }

        return attributedString;
    }
}

/*
 * Classifies single Markdown lines (headings, ordered and bullet list items, horizontal rules,
 * table rows and separators) and turns one line of text into a flat list of LabelPair tokens, each
 * pairing a piece of text with a style name. The core is tokenizeInline, which works in two
 * passes. First a character-by-character scan records TextSpan marks with content offsets, using a
 * stack of MarkupState entries for styles that are still open. Then it sorts the marks by start
 * and emits tokens, filling the gaps between marks as "normal" text. toPlainText strips a line
 * prefix, runs the tokenizer and keeps only visible text. Embedded image tokens without dimensions
 * read them from AttachmentCache files.
 */
package markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract class MarkdownUtils {
    /**
     * Matches a whole separator row such as "| :--- | ---: |" or "---|:---:". Every cell needs at
     * least three dashes, with optional alignment colons on either side, and the outer pipes are
     * optional.
     */
    public static final Pattern TABLE_SEPARATOR_PATTERN =
        Pattern.compile("^\\s*\\|?\\s*(:?-{3,}:?)\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$");

    /**
	 * Check if a line contains at least one unescaped pipe character '|'.
	 */
	public static boolean containsUnescapedPipe(String line) {
		// A pipe counts as escaped only when the single character before it is a backslash, so
		// "a\|b" returns false and "a|b" returns true.
		if (TextUtils.isEmpty(line))
			return false;

		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '|') {
				if (i == 0 || line.charAt(i - 1) != '\\') {
					return true;
				}
			}
		}
		return false;
	}
    /**
     * Find the start of a word by scanning backward from cursor while characters are word characters.
     * @param cursor starting position for backward scan
     * @param content the text content to scan
     * @return the index of the word start, or -1 if not found
     */
    public static int findWordStart(int cursor, String content) {
        // Letters and digits move wordStart back. The listed punctuation is passed over without
        // moving it, and any other character ends the scan. For "john.doe@x" with cursor 7 the
        // scan reaches index 0, so it returns 0. For " .@" with cursor 1 it finds no letter or
        // digit and returns -1.
        int wordStart = -1;
        int index = cursor;
        while (index >= 0) {
            char charAt = content.charAt(index);
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(charAt) >= 0) {
                wordStart = index;
            } else if (".!#$%&+-/=?^_`{|}~".indexOf(charAt) < 0) {
                break;
            }
            index--;
        }
        if (wordStart < 0) {
            return -1;
        }
        return wordStart;
    }

    /**
     * Scan backward from cursor while characters are letters or digits.
     * @param cursor starting position for backward scan
     * @param content the text content to scan
     * @return the index of the first letter or digit of that run, or 0 if the run reaches the start
     */
    public static int findWordBoundary(int cursor, String content) {
        for (int index = cursor; index >= 0; index--) {
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(content.charAt(index)) < 0) {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Check if the line starts with a heading prefix and return the stripped text.
     *
     * @param line the full text of the line
     * @return the line text with the heading prefix removed, or the original if not a heading
     */
    public static String stripHeadingPrefix(String line) {
        // prefixLen is the hash count plus the required space. Because each prefix needs a space
        // right after its hashes, at most one branch can match. "#x" and seven hashes followed by
        // a space both fall through unchanged.
        int prefixLen = 0;
        if (line.startsWith("###### ")) {
            prefixLen = 7;
        } else if (line.startsWith("##### ")) {
            prefixLen = 6;
        } else if (line.startsWith("#### ")) {
            prefixLen = 5;
        } else if (line.startsWith("### ")) {
            prefixLen = 4;
        } else if (line.startsWith("## ")) {
            prefixLen = 3;
        } else if (line.startsWith("# ")) {
            prefixLen = 2;
        }
        if (prefixLen > 0) {
            return line.substring(prefixLen);
        }
        return line;
    }

    /**
     * Get the heading level of a line.
     *
     * @param line the full text of the line
     * @return the heading level (1-6), or 0 if not a heading
     */
    public static int headingLevel(String line) {
        // Uses the same prefix rules as stripHeadingPrefix, so a nonzero level here means that
        // method strips hl + 1 characters.
        if (line.startsWith("###### ")) {
            return 6;
        } else if (line.startsWith("##### ")) {
            return 5;
        } else if (line.startsWith("#### ")) {
            return 4;
        } else if (line.startsWith("### ")) {
            return 3;
        } else if (line.startsWith("## ")) {
            return 2;
        } else if (line.startsWith("# ")) {
            return 1;
        }
        return 0;
    }

    /**
     * Check if a string represents an integer that is properly formatted
     * (format can be reverted back to integer, and then back to original.)
     * @param s String to check
     * @return True if the string represents an integer, and false otherwise.
     */
    public static boolean isCanonicalInteger(String s) {
        // If parsing fails, value stays 0, so only the text "0" can still pass. The round trip
        // rejects "01", "+1" and " 1" but accepts "-5". A null input is caught as a parse failure
        // and returns false.
        int value = 0;

        try {
            value = Integer.parseInt(s);
        } catch (Exception ignored) {
        }
        return String.valueOf(value).equals(s);
    }

    /**
     * @return the number in an ordered list item (e.g. "1. Item" returns 1), or -1 if not an ordered list item.
     */
    public static int parseOrderedListNumber(String line) {
        // Skips leading tabs and spaces, then needs at least one character before the first ". ".
        // For "  12. Milk" numStr is "12", so it returns 12. For "1.5. x" numStr is "1.5", which
        // is not canonical, so it returns -1.
        int len = line.length();
        int pos;
        for (pos = 0; pos < len; pos++) {
            if (!"\t ".contains(line.substring(pos, pos + 1)))
                break;
        }
        String rest = pos >= len ? "" : line.substring(pos);
        int dot = rest.indexOf(". ");
        if (dot > 0) {
            String numStr = rest.substring(0, dot);
            if (isCanonicalInteger(numStr))
                return Integer.parseInt(numStr);
        }
        return -1;
    }
    /**
     * Check if a line is a horizontal rule (---, ***, or ___).
     *
     * @param line the full text of the line
     * @return true if the line is a horizontal rule
     */
    public static boolean isHorizontalRule(String line) {
        // The line must start with three of the same rule character, and after every copy of that
        // character is removed only whitespace may remain. "---  " and "******" qualify, while
        // "--- x" and "- - -" do not.
        if (line.length() <= 1) {
            return false;
        }
        String rule = line.startsWith("---") ? "-" :
            line.startsWith("***") ? "*" :
            line.startsWith("___") ? "_" : null;
        if (rule != null) {
            String stripped = line.replace(rule, "");
            if (TextUtils.isEmpty(stripped.strip())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is rejected here because Pattern.matcher would not accept it. The whole line must
     * match, not just a prefix.
     */
    public static boolean isTableSeparator(String line) {
        if (line == null) {
            return false;
        }
        return TABLE_SEPARATOR_PATTERN.matcher(line).matches();
    }

    /**
     * out is cleared and refilled only on success. A blank line or one without an unescaped pipe
     * returns false and leaves out unchanged.
     */
    public static boolean tryParseTable(String line, ArrayList<String> out) {
        if (TextUtils.isEmpty(line.strip()) || !containsUnescapedPipe(line)) {
            return false;
        }
        ArrayList<String> cells = splitTableRow(line);
        if (cells.isEmpty()) {
            return false;
        }
        out.clear();
        out.addAll(cells);
        return true;
    }

	// Scan the content using a state machine parser, attempting to tokenize the entire range of characters in the text.
	// Produces a sequence of key-value pairs, like normal:hello, bold:world, link:example, etc.
	public static int tokenizeInline(String content, ArrayList<LabelPair> result, boolean escapeTablePipesToSpaces) {
		// The three flags hold the state from the previous step. Each step computes the in*
		// copies, and the transition block after the dispatch compares old against new to emit
		// URL, email and code spans. The count returned is the number of tokens put into result.
		result.clear();
		int len = content.length();
		boolean textLink = false;
		boolean emailAddress = false;
		boolean code = false;
		
		// Store nested formatting markers that haven't been closed yet:
		Stack<MarkupState> markupStack = new Stack<MarkupState>();
		// Holds marks as content offsets (start, length) plus attributes. Marks can overlap or
		// nest, and they are sorted only in the second pass.
		ArrayList<TextSpan> structureMarks = new ArrayList<TextSpan>();
		
		// -1 means no start has been recorded for a URL, email local part or code run.
		int urlStart = -1;
		int emailLocalStart = -1, emailSymbolPos = -1;
		int codeStart = -1;
		int index = 0;
		while (index < len) {
			// token1: char at pos, token2: 2 chars at pos, token3: 3 chars at pos, token6: 6 chars at pos:
			String token1 = content.substring(index, index + 1);
			// Near the end each longer token falls back to the shorter one. With len 4 at index 3,
			// token2, token3 and token6 are all the single last character, so multi-character
			// comparisons simply fail instead of throwing.
			String token2 = index < (len - 1) ? content.substring(index, index + 2) : token1;
			String token3 = index < (len - 2) ? content.substring(index, index + 3) : token2;
			String token6 = index < (len - 5) ? content.substring(index, index + 6) : token3;
			// Unless a branch changes them, one character is consumed per step.
			int advanceCount = 1;
			int newPos = index + 1;
			boolean inTextLink = textLink;
			boolean inEmailAddress = emailAddress;
			boolean inCode = code;
			boolean addedStructureMark = false;
			
			// bracketEnd is the first ']' after the marker, which also ends the token. For
			// "![img:K?photo.jpg?640x480?1234]" the fields are key K, name photo.jpg, w 640, h 480
			// and size "1234". A width or height that is missing or unparseable stays 0.
			if ("![img:".equals(token6)) {
				String remaining = content.substring(index);
				int bracketEnd = remaining.indexOf("]");
				if (bracketEnd < 0) {
					// No closing bracket: skip the marker only
					advanceCount = 6;
				} else {
					// Parse: image_key?original_name?widthxheight?size
					advanceCount = bracketEnd + 1;  // length of ![img:...]
					String inner = remaining.substring(6, bracketEnd);  // strip ![img:
					String fullText = "![img:" + inner + "]";
					int qPos = inner.indexOf("?");
					String imageKey = inner;
					String originalName = "";
					String sizeBytes = "";
					int wInt = 0;
					int hInt = 0;
					if (qPos >= 0) {
						imageKey = inner.substring(0, qPos);
						int q2 = qPos + 1;
						String rest = inner.substring(q2);
						qPos = rest.indexOf("?");
						if (qPos >= 0) {
							originalName = rest.substring(0, qPos);
							int q3 = qPos + 1;
							String dimensions = rest.substring(q3);
							qPos = dimensions.indexOf("?");
							if (qPos >= 0) {
								int q4 = qPos + 1;
								sizeBytes = dimensions.substring(q4);
								dimensions = dimensions.substring(0, qPos);
							}
							qPos = dimensions.indexOf("x");
							if (qPos >= 0) {
								String wStr = dimensions.substring(0, qPos);
								try { wInt = Integer.parseInt(wStr); } catch (Exception ignored) {}
								int hStart = qPos + 1;
								String hStr = dimensions.substring(hStart);
								try { hInt = Integer.parseInt(hStr); } catch (Exception ignored) {}
							}
						} else {
							originalName = rest;
						}
					}
					
					// When the key is too short, no span is added and newPos moves only past the
					// six marker characters. The text after the marker is then scanned as ordinary
					// content.
					if (imageKey.length() < 32) {
						// Too short to be an image key: skip the marker only
						advanceCount = 6;
					} else {
						// inJustDecodeBounds reads only the header dimensions. EXIF rotations of
						// 90 or 270 degrees swap them, so 4000x3000 becomes 3000x4000. A failed
						// decode gives non-positive sizes, which leave w and h at 0. A failed EXIF
						// read keeps the unrotated size.
						if (wInt == 0 || hInt == 0) {
							File origFile = AttachmentCache.getInstance().getOriginal(imageKey);
							if (origFile != null) {
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(origFile.getAbsolutePath(), opts);
								int imgW = opts.outWidth;
								int imgH = opts.outHeight;
								try {
									ExifInterface imgExif = new ExifInterface(origFile);
									int orientation = imgExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
									if (orientation == ExifInterface.ORIENTATION_ROTATE_90
											|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
										int tmp = imgW; imgW = imgH; imgH = tmp;
									}
								} catch (IOException ignored) { }
								if (imgW > 0 && imgH > 0) {
									wInt = imgW;
									hInt = imgH;
								}
							}
						}
						// The span covers the whole token, including brackets. Clearing the in*
						// flags makes an embedded token end any URL, email or code run that was
						// open.
						TextSpan imgSpan = new TextSpan();
						imgSpan.attributes.put("image", "1");
						imgSpan.attributes.put("key", imageKey);
						imgSpan.attributes.put("original_name", originalName);
						imgSpan.attributes.put("w", String.valueOf(wInt));
						imgSpan.attributes.put("h", String.valueOf(hInt));
						imgSpan.attributes.put("size", sizeBytes != null ? sizeBytes : "");
						imgSpan.attributes.put("fulltext", fullText);
						imgSpan.start = index;
						imgSpan.length = advanceCount;
						structureMarks.add(imgSpan);
						addedStructureMark = true;
						inTextLink = false;
						inEmailAddress = false;
						inCode = false;
					}
				}
				newPos = index + advanceCount;
				// After an embedded token, every open style is closed at newPos and the stack is
				// emptied, so no bold or italic run continues past the token. Each body span
				// starts just after its opening flag.
				if (addedStructureMark) {
					while (!markupStack.isEmpty()) {
						MarkupState tj = markupStack.pop();
						TextSpan sp = tj.endStyle;
						sp.start = tj.depth + tj.pendingText.length();
						sp.length = newPos - tj.depth - tj.pendingText.length();
						if (sp.length > 0)
							structureMarks.add(sp);
					}
				}

			} else if ("![lnk:".equals(token6)) {
				// parse ![lnk:display?url?optional_title]
				String remaining = content.substring(index);
				int bracketEnd = remaining.indexOf("]");
				if (bracketEnd < 0) {
					advanceCount = 6;
				} else {
					advanceCount = bracketEnd + 1;
					String inner = remaining.substring(6, bracketEnd);  // strip ![lnk:
					String fullText = "![lnk:" + inner + "]";
					String displayText = inner;
					String urlPart = "";
					String descPart = "";
					int qPos = displayText.indexOf("?");
					if (qPos >= 0) {
						displayText = inner.substring(0, qPos);
						int q2 = qPos + 1;
						String rest = inner.substring(q2);
						qPos = rest.indexOf("?");
						if (qPos >= 0) {
							urlPart = rest.substring(0, qPos);
							int q3 = qPos + 1;
							descPart = rest.substring(q3);
						} else {
							urlPart = rest;
						}
					}
					String linkText = DisplayUtils.unescape(displayText);
					String url = DisplayUtils.unescape(urlPart);
					String linkDesc = DisplayUtils.unescape(descPart);
					TextSpan linkSpan = new TextSpan();
					linkSpan.attributes.put("link", "1");
					linkSpan.attributes.put("text", linkText);
					linkSpan.attributes.put("url", url);
					linkSpan.attributes.put("title", linkDesc);
					linkSpan.attributes.put("fulltext", fullText);
					linkSpan.start = index;
					linkSpan.length = advanceCount;
					structureMarks.add(linkSpan);
					addedStructureMark = true;
					inTextLink = false;
					inEmailAddress = false;
					inCode = false;
				}
				newPos = index + advanceCount;
				if (addedStructureMark) {
					while (!markupStack.isEmpty()) {
						MarkupState tj = markupStack.pop();
						TextSpan sp = tj.endStyle;
						sp.start = tj.depth + tj.pendingText.length();
						sp.length = newPos - tj.depth - tj.pendingText.length();
						if (sp.length > 0)
							structureMarks.add(sp);
					}
				}

			} else if ("![ait:".equals(token6)) {
				// The guid is the text before the first '?'. Everything after it, including any
				// further '?', becomes the context.
				String remaining = content.substring(index);
				int bracketEnd = remaining.indexOf("]");
				if (bracketEnd < 0) {
					advanceCount = 6;
				} else {
					advanceCount = bracketEnd + 1;
					String inner = remaining.substring(6, bracketEnd);
					String fullText = "![ait:" + inner + "]";
					int qPos = inner.indexOf("?");
					String block, context;
					if (qPos >= 0) {
						block = inner.substring(0, qPos);
						int q2 = qPos + 1;
						context = inner.substring(q2);
					} else {
						block = inner;
						context = "";
					}
					TextSpan aiSpan = new TextSpan();
					aiSpan.attributes.put("ai", "1");
					aiSpan.attributes.put("guid", block);
					aiSpan.attributes.put("context", context);
					aiSpan.attributes.put("fulltext", fullText);
					aiSpan.start = index;
					aiSpan.length = advanceCount;
					structureMarks.add(aiSpan);
					addedStructureMark = true;
					inTextLink = false;
					inEmailAddress = false;
					inCode = false;
				}
				newPos = index + advanceCount;
				if (addedStructureMark) {
					while (!markupStack.isEmpty()) {
						MarkupState tj = markupStack.pop();
						TextSpan sp = new TextSpan(tj.endStyle);
						sp.start = tj.depth + tj.pendingText.length();
						sp.length = newPos - tj.depth - tj.pendingText.length();
						if (sp.length > 0)
							structureMarks.add(sp);
					}
				}

			} else if ("![aic:".equals(token6)) {
				// Parsed exactly like the ![ait: token, but flagged with ai_confirm instead of ai,
				// which the second pass emits under a different style.
				String remaining = content.substring(index);
				int bracketEnd = remaining.indexOf("]");
				if (bracketEnd < 0) {
					advanceCount = 6;
				} else {
					advanceCount = bracketEnd + 1;
					String inner = remaining.substring(6, bracketEnd);
					String fullText = "![aic:" + inner + "]";
					int qPos = inner.indexOf("?");
					String block, context;
					if (qPos >= 0) {
						block = inner.substring(0, qPos);
						int q2 = qPos + 1;
						context = inner.substring(q2);
					} else {
						block = inner;
						context = "";
					}
					TextSpan aiSpan = new TextSpan();
					aiSpan.attributes.put("ai_confirm", "1");
					aiSpan.attributes.put("guid", block);
					aiSpan.attributes.put("context", context);
					aiSpan.attributes.put("fulltext", fullText);
					aiSpan.start = index;
					aiSpan.length = advanceCount;
					structureMarks.add(aiSpan);
					addedStructureMark = true;
					inTextLink = false;
					inEmailAddress = false;
					inCode = false;
				}
				newPos = index + advanceCount;
				if (addedStructureMark) {
					while (!markupStack.isEmpty()) {
						MarkupState tj = markupStack.pop();
						TextSpan sp = new TextSpan(tj.endStyle);
						sp.start = tj.depth + tj.pendingText.length();
						sp.length = newPos - tj.depth - tj.pendingText.length();
						if (sp.length > 0)
							structureMarks.add(sp);
					}
				}

			} else if ("![tbl:".equals(token6)) {
				// parse ![tbl:markdown_table]
				String remaining = content.substring(index);
				// Everything up to the first ']' is kept raw as the table text, with no '?'
				// splitting.
				int bracketEnd = remaining.indexOf("]");
				if (bracketEnd < 0) {
					advanceCount = 6;
				} else {
					advanceCount = bracketEnd + 1;
					String tableMarkdown = remaining.substring(6, bracketEnd);
					String fullText = "![tbl:" + tableMarkdown + "]";
					TextSpan tableSpan = new TextSpan();
					tableSpan.attributes.put("table", "1");
					tableSpan.attributes.put("text", tableMarkdown);
					tableSpan.attributes.put("fulltext", fullText);
					tableSpan.start = index;
					tableSpan.length = advanceCount;
					structureMarks.add(tableSpan);
					addedStructureMark = true;
					inTextLink = false;
					inEmailAddress = false;
					inCode = false;
				}
				newPos = index + advanceCount;
				if (addedStructureMark) {
					while (!markupStack.isEmpty()) {
						MarkupState tj = markupStack.pop();
						TextSpan sp = new TextSpan(tj.endStyle);
						sp.start = tj.depth + tj.pendingText.length();
						sp.length = newPos - tj.depth - tj.pendingText.length();
						if (sp.length > 0)
							structureMarks.add(sp);
					}
				}

			} else if (escapeTablePipesToSpaces) {
				// No inline formatting in this mode
				inTextLink = false;
				// In this mode only embedded tokens are recognised. No code, bare URL, email or
				// emphasis markers are detected, and every other character becomes plain text.
				inCode = false;
				inEmailAddress = false;
			} else if (!code && token1.equals("`")) {
				// Start of inline code
				inCode = true;
			} else if (code) {
				// Inside inline code only a backtick is significant
				if (token1.equals("`")) {
					// The closing backtick ends the run. The transition block below then emits the
					// flag, body and flag spans.
					inCode = false;
				}
			} else if (!textLink && token3.equals("://")) {
				// Bare URL: its start is searched backward below
				inTextLink = true;
				advanceCount = 3;
				newPos = index + advanceCount;
			} else {
				boolean processMarkup = true;
				// Check if textLink needs to be disabled:
				if (textLink) {
					// A bracket or space ends the URL and is consumed as plain text. The doubled
					// markers also end it, but they fall through to markup handling at this same
					// position.
					if ("\uff08\uff09<>{}() ".contains(token1)) {
						inTextLink = false;
						processMarkup = false;
					} else if (token2.equals("__") || token2.equals("**") || token2.equals("++") || token2.equals("::")) {
						inTextLink = false;
					} else {
						processMarkup = false;
					}
				}
				// Check if starting a textEmail:
				else if (!emailAddress && token1.equals("@")) {
					// Whether a local part exists before the '@' is decided in the transition
					// block. If none is found, email mode is cancelled there.
					inEmailAddress = true;
					processMarkup = false;
				}
				// Check if textEmail needs to be disabled:
				else if (emailAddress) {
					if (token1.equals("*") || token2.equals("**")) {
						// Leave the email without consuming the char; it is handled as markup on the next pass
						inEmailAddress = false;
						// advanceCount 0 leaves newPos at index, so the next pass sees this same
						// '*' with email mode off and handles it as markup.
						advanceCount = 0;
						processMarkup = false;
					} else if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(token1) || "-.".contains(token1)) {
						// Nothing; ready for next char
						processMarkup = false;
					} else {
						// Any other character, including '_', ends the address and is still
						// processed as markup at this position.
						inEmailAddress = false;
					}
				}
				if (processMarkup) {
					// A backslash followed by "![" is not an escape. It is consumed as a plain
					// character, and the embedded token after it is parsed on the next step.
					if (!token1.equals("\\") || "\\![".equals(token3)) {
						// Check if it is necessary to close a markup style:
						boolean removedMarkup = false;
						advanceCount = 1;
						if (!markupStack.isEmpty()) {
							// Only the innermost open style can close. It closes when its marker
							// equals the one- or two-character token. For "*a*" the '*' at 2
							// closes italic with a flag at 2 and an italic body at start 1, length
							// 2-0-1=1.
							MarkupState topMarkup = markupStack.lastElement();
							if (topMarkup.pendingText.equals(token1) || topMarkup.pendingText.equals(token2)) {
								TextSpan cs1 = new TextSpan(topMarkup.startStyle);
								int cs1Len = topMarkup.pendingText.length();
								cs1.start = index;
								cs1.length = cs1Len;
								structureMarks.add(cs1);
								TextSpan cs2 = new TextSpan(topMarkup.endStyle);
								cs2.start = topMarkup.depth + topMarkup.pendingText.length();
								cs2.length = index - topMarkup.depth - topMarkup.pendingText.length();
								if (cs2.length > 0) {
									structureMarks.add(cs2);
								}
								advanceCount = topMarkup.pendingText.length();
								markupStack.pop();
								removedMarkup = true;
							}
						}
						if (!removedMarkup) {
							// Two-character markers are tested before the single '_' and '*', so
							// "**" opens bold rather than two italics. A single '~', ':' or '+'
							// stays plain text.
							if (token2.equals("__") || token2.equals("**")) {
								MarkupState curMarkupState = new MarkupState();
								curMarkupState.pendingText = token2;
								curMarkupState.depth = index;
								curMarkupState.startStyle = new TextSpan();
								curMarkupState.startStyle.attributes.put("type", "boldflag");
								curMarkupState.endStyle = new TextSpan();
								curMarkupState.endStyle.attributes.put("type", "bold");
								curMarkupState.endStyle.attributes.put("flag", token2);
								markupStack.push(curMarkupState);
								TextSpan smStart = new TextSpan();
								smStart.attributes.put("type", "boldflag");
								smStart.start = index;
								smStart.length = 2;
								structureMarks.add(smStart);
								advanceCount = 2;
							} else if (token2.equals("++")) {
								advanceCount = 2;
								MarkupState curMarkupState = new MarkupState();
								curMarkupState.pendingText = token2;
								curMarkupState.depth = index;
								curMarkupState.startStyle = new TextSpan();
								curMarkupState.startStyle.attributes.put("type", "commentflag");
								curMarkupState.endStyle = new TextSpan();
								curMarkupState.endStyle.attributes.put("type", "comment");
								curMarkupState.endStyle.attributes.put("flag", token2);
								markupStack.push(curMarkupState);
								TextSpan smStart = new TextSpan();
								smStart.attributes.put("type", "commentflag");
								smStart.start = index;
								smStart.length = 2;
								structureMarks.add(smStart);
							} else if (token2.equals("~~")) {
								MarkupState curMarkupState = new MarkupState();
								curMarkupState.pendingText = token2;
								curMarkupState.depth = index;
								curMarkupState.startStyle = new TextSpan();
								curMarkupState.startStyle.attributes.put("type", "deleteflag");
								curMarkupState.endStyle = new TextSpan();
								curMarkupState.endStyle.attributes.put("type", "delete");
								curMarkupState.endStyle.attributes.put("flag", token2);
								markupStack.push(curMarkupState);
								TextSpan smStart = new TextSpan();
								smStart.attributes.put("type", "deleteflag");
								smStart.start = index;
								smStart.length = 2;
								structureMarks.add(smStart);
								advanceCount = 2;
							} else if (token2.equals("::")) {
								// Marked text (HTML <mark>)
								MarkupState curMarkupState = new MarkupState();
								curMarkupState.pendingText = token2;
								curMarkupState.depth = index;
								curMarkupState.startStyle = new TextSpan();
								curMarkupState.startStyle.attributes.put("type", "markedflag");
								curMarkupState.endStyle = new TextSpan();
								curMarkupState.endStyle.attributes.put("type", "marked");
								curMarkupState.endStyle.attributes.put("flag", token2);
								markupStack.push(curMarkupState);
								TextSpan smStart = new TextSpan();
								smStart.attributes.put("type", "markedflag");
								smStart.start = index;
								smStart.length = 2;
								structureMarks.add(smStart);
								advanceCount = 2;
							} else if (token1.equals("_") || token1.equals("*")) {
								MarkupState curMarkupState = new MarkupState();
								curMarkupState.pendingText = token1;
								curMarkupState.depth = index;
								curMarkupState.startStyle = new TextSpan();
								curMarkupState.startStyle.attributes.put("type", "italicflag");
								curMarkupState.endStyle = new TextSpan();
								curMarkupState.endStyle.attributes.put("type", "italic");
								curMarkupState.endStyle.attributes.put("flag", token1);
								markupStack.push(curMarkupState);
								TextSpan smStart = new TextSpan();
								smStart.attributes.put("type", "italicflag");
								smStart.start = index;
								smStart.length = 1;
								structureMarks.add(smStart);
								advanceCount = 1;
							}
						}
					} else {
						// Handle escape character
						advanceCount = 2;
						// The backslash gets an escapeflag mark and the next character is skipped
						// with it. The escaped character therefore never opens or closes markup
						// and ends up as plain text.
						TextSpan smStart = new TextSpan();
						smStart.attributes.put("type", "escapeflag");
						smStart.start = index;
						smStart.length = 1;
						structureMarks.add(smStart);
					}
				}
				newPos = index + advanceCount;
			}
			if (!textLink && inTextLink) {
				// enabling text link. check for the start of the word:
				urlStart = findWordBoundary(index - 1, content);
			// Check if the markup transition indicates end of text link:
			} else if (textLink && !inTextLink) {
				// The URL span ends before the character that ended it. Only one transition branch
				// runs per step, so leaving a URL and starting an email cannot happen together.
				if (urlStart >= 0) {
					TextSpan tlSpan = new TextSpan();
					tlSpan.attributes.put("type", "url");
					tlSpan.start = urlStart;
					tlSpan.length = index - urlStart;
					structureMarks.add(tlSpan);
				}
				urlStart = -1;
			}
			// Check if entering textEmail
			else if (!emailAddress && inEmailAddress) {
				// If no letter or digit precedes the '@', the address is abandoned at once and the
				// '@' stays plain text.
				emailLocalStart = findWordStart(index - 1, content);
				if (emailLocalStart < 0)
					inEmailAddress = false;
				else
					emailSymbolPos = index;
			}
			// Check if leaving textEmail:
			else if (emailAddress && !inEmailAddress) {
				if (emailLocalStart >= 0 && emailSymbolPos > 0) {
					String emailAddrStr = stripTrailingDashesAndDots(
						content.substring(emailSymbolPos + 1, index));
					if (emailAddrStr.contains(".")) {
						// Drop underscore markers opened inside the address:
						if (!markupStack.isEmpty()) {
							// Underscores in the local part were handled as markup before the '@'
							// was seen. Italic or bold markers opened after the local start are
							// popped so they cannot style the address.
							MarkupState ms = markupStack.lastElement();
							while (ms != null) {
								if (ms.depth > emailLocalStart && (ms.pendingText.equals("_") || ms.pendingText.equals("__"))) {
									markupStack.pop();
									if (!markupStack.isEmpty()) {
										ms = markupStack.lastElement();
									} else {
										ms = null;
									}
								} else {
									break;
								}
							}
						}

						// Drop marks inside the address, except embedded tokens:
						while (!structureMarks.isEmpty()) {
							// Scans from the most recently added mark and removes marks that start
							// inside the address, stopping at an embedded token or at a mark at or
							// before the local start. The address then stays one url span.
							TextSpan ror = structureMarks.get(structureMarks.size() - 1);
							HashMap<String, String> rngAttributes = ror.attributes;
							if (ror.start <= emailLocalStart || "1".equals(rngAttributes.get("image"))
								|| "1".equals(rngAttributes.get("link")) ||
								"1".equals(rngAttributes.get("ai")) || "1".equals(rngAttributes.get("ai_confirm")) ||
								"1".equals(rngAttributes.get("table")))
								break;
							else
								structureMarks.remove(structureMarks.size() - 1);
						}
						TextSpan tlSpan = new TextSpan();
						tlSpan.attributes.put("type", "url");
						tlSpan.start = emailLocalStart;
						tlSpan.length = emailAddrStr.length() + emailSymbolPos - emailLocalStart + 1;
						structureMarks.add(tlSpan);

						emailSymbolPos = -1;
						emailLocalStart = -1;
					}
					else if (token1.equals("@")) {
						// Another '@' ends the domain: restart the address from the word before it
						emailLocalStart = findWordStart(index - 1, content);
						if (emailLocalStart < 0) {
							inEmailAddress = false;
						} else {
							inEmailAddress = true;
							emailSymbolPos = index;
						}
					} else {
						emailSymbolPos = -1;
						emailLocalStart = -1;
					}
				} else {
					// Disable
					inEmailAddress = false;
				}
			}
			// Check if transitioning to inCode.
			else if (!code && inCode) {
				// codeStart is the index of the opening backtick.
				codeStart = index;
			}
			// Check if transitioning out of inCode.
			else if (code && !inCode) {
				if (codeStart >= 0) {
					TextSpan csFlag1 = new TextSpan();
					csFlag1.attributes.put("type", "codeflag");
					csFlag1.start = codeStart;
					csFlag1.length = 1;
					structureMarks.add(csFlag1);
					TextSpan csCode = new TextSpan();
					csCode.attributes.put("flag", "`");
					csCode.attributes.put("type", "code");
					csCode.start = codeStart + 1;
					// For "`ab`" with codeStart 0 and the closing backtick at 3, the body starts
					// at 1 with length 3-0-1=2.
					csCode.length = index - codeStart - 1;
					structureMarks.add(csCode);
					TextSpan csFlag2 = new TextSpan();
					csFlag2.attributes.put("type", "codeflag");
					csFlag2.start = index;
					csFlag2.length = 1;
					structureMarks.add(csFlag2);
				}
				codeStart = -1;
			}
			
			// The new state is committed only after the transition block, which needs both old and
			// new values.
			textLink = inTextLink;
			emailAddress = inEmailAddress;
			code = inCode;
			index = newPos;
		}

		// If the entire remainder of the row was a link, end the link:
		if (textLink && urlStart >= 0) {
			// At most one of these three end-of-line cases applies. An open URL runs to len, an
			// open email is judged on its domain up to len, and an unclosed code run gets an
			// opening flag and a body with no closing flag.
			TextSpan tlSpan = new TextSpan();
			tlSpan.attributes.put("type", "url");
			tlSpan.start = urlStart;
			tlSpan.length = len - urlStart;
			structureMarks.add(tlSpan);
		} else if (emailAddress && emailLocalStart >= 0 && emailSymbolPos > 0) {
			// Same handling as when leaving a textEmail inside the loop
			String emailAddrStr = stripTrailingDashesAndDots(content.substring(emailSymbolPos + 1, len));
			if (emailAddrStr.contains(".")) {
				// Drop underscore markers opened inside the address:
				if (!markupStack.isEmpty()) {
					MarkupState ms = markupStack.lastElement();
					while (ms != null) {
						if (ms.depth > emailLocalStart && (ms.pendingText.equals("_") || ms.pendingText.equals("__"))) {
							markupStack.pop();
							if (!markupStack.isEmpty()) {
								ms = markupStack.lastElement();
							} else {
								ms = null;
							}
						} else {
							break;
						}
					}
				}

				// Drop marks inside the address, except embedded tokens:
				while (!structureMarks.isEmpty()) {
					TextSpan ror = structureMarks.get(structureMarks.size() - 1);
					HashMap<String, String> rngAttributes = ror.attributes;
					if (ror.start <= emailLocalStart || "1".equals(rngAttributes.get("image"))
						|| "1".equals(rngAttributes.get("link")) ||
						"1".equals(rngAttributes.get("ai")) || "1".equals(rngAttributes.get("ai_confirm")) ||
						"1".equals(rngAttributes.get("table")))
						break;
					else
						structureMarks.remove(structureMarks.size() - 1);
				}
				TextSpan tlSpan = new TextSpan();
				tlSpan.attributes.put("type", "url");
				tlSpan.start = emailLocalStart;
				tlSpan.length = emailAddrStr.length() + emailSymbolPos - emailLocalStart + 1;
				structureMarks.add(tlSpan);
			}
		} else if (code && codeStart >= 0) {
			TextSpan csFlag1 = new TextSpan();
			csFlag1.attributes.put("type", "codeflag");
			csFlag1.attributes.put("flag", "1");
			csFlag1.start = codeStart;
			csFlag1.length = 1;
			structureMarks.add(csFlag1);
			TextSpan csCode = new TextSpan();
			csCode.attributes.put("flag", "`");
			csCode.attributes.put("type", "code");
			csCode.start = codeStart + 1;
			csCode.length = len - codeStart - 1;
			structureMarks.add(csCode);
		}
		
		// Close every markup style still open at the end of the line:
		while (!markupStack.isEmpty()) {
			// Unclosed styles run to the end of the line. "**ab" yields a boldflag for "**" and a
			// bold body "ab". A zero-length body is dropped.
			MarkupState tj = markupStack.pop();
			TextSpan tjEnd = tj.endStyle;
			tjEnd.start = tj.depth + tj.pendingText.length();
			tjEnd.length = len - tj.depth - tj.pendingText.length();
			if (tjEnd.length > 0)
				structureMarks.add(tjEnd);
		}
		
		// pos is the content offset already emitted. It can move backward when a mark nested
		// inside a longer one is processed after it.
		int pos = 0;
		
		// Traverse the formatting data and create a marker for each bit of content
		if (!structureMarks.isEmpty()) {
			// Must sort in order to supply styles one after the other
			structureMarks.sort(Comparator.comparingInt(rangeStart -> rangeStart.start));

			boolean rjSkip = false;

			// Iterate the sorted segments, appending to result.
			Stack<String> styleStack = new Stack<String>();
			// Trace of "**a *b* c**": sorted marks give boldflag "**", then bold emits only "a "
			// up to the italic flag and pushes "bold". Next come italicflag "*", italic "b" and
			// italicflag "*". The gap " c" before the closing boldflag pops "bold", and the line
			// ends with boldflag "**".
			for (int rjPos = 0; rjPos < structureMarks.size(); rjPos++) {
				TextSpan r = structureMarks.get(rjPos);
				
				if (rjSkip) {
					rjSkip = false;
					// The skipped mark was already emitted together with the previous one, so only
					// pos advances.
					pos = r.start + r.length;
				} else {
					TextSpan r2 = null;
					if (rjPos < structureMarks.size() - 1) {
						r2 = structureMarks.get(rjPos + 1);
					}
					int off = r.start;
					HashMap<String, String> stylesList = r.attributes;
					// Gap text takes the style pushed by an enclosing mark that was cut short, or
					// "normal" when the stack is empty.
					if (off > pos) {
						String t = content.substring(pos, off);
						LabelPair lp;
						if (styleStack.isEmpty()) {
							lp = new LabelPair(t, "normal");
						} else {
							String rjStyle = styleStack.pop();
							lp = new LabelPair(t, rjStyle);
						}
						result.add(lp);
					}

					LabelPair lp;

					// Embedded tokens:
					// ![img:key?name?WxH?size]  ![lnk:text?url?title]
					// ![ait:guid?context]  ![aic:guid?context]  ![tbl:table]
					if ("1".equals(stylesList.get("image"))) {
						// Images are emitted as key?original_name?size. Dimensions stay only in
						// the span attributes.
						String t = stylesList.get("key") + "?" + stylesList.get("original_name") + "?" + stylesList.get("size");
						lp = new LabelPair(t, "image");
					} else if ("1".equals(stylesList.get("link"))) {
						String t = stylesList.get("text");
						lp = new LabelPair(t, "link");
					} else if ("1".equals(stylesList.get("ai"))) {
						String t = stylesList.get("fulltext");
						lp = new LabelPair(t, "ai_thinking");
					} else if ("1".equals(stylesList.get("ai_confirm"))) {
						String t = stylesList.get("fulltext");
						lp = new LabelPair(t, "ai_confirm");
					} else if ("1".equals(stylesList.get("table"))) {
						String t = stylesList.get("fulltext");
						lp = new LabelPair(t, "table");
					} else {
						String rjFlag = stylesList.get("type");
						if (rjFlag == null)
							rjFlag = "";
						String t;

						// consume to the first marker if there are overlapping types,
						// or consume the entire content and leave type on the stack if no overlap.
						// identical markers are consolidated
						if (r2 != null && r2.start == r.start + r.length && rjFlag.equals(r2.attributes.get("type"))) {
							// The next mark starts exactly where this one ends and has the same
							// type, so both are emitted as one token and the next one is skipped.
							t = content.substring(off, off + r.length + r2.length);
							rjSkip = true;
						} else {
							// The next mark starts inside this one. Only the text before it is
							// emitted here, and the style is pushed for the gap that follows the
							// inner mark, except when the inner mark is an image.
							if (r2 != null && r2.start < r.start + r.length) {
								t = content.substring(off, r2.start);
								if (!"1".equals(r2.attributes.get("image")))
									styleStack.add(stylesList.get("type"));
							} else {
								t = content.substring(off, off + r.length);
							}
						}

						lp = new LabelPair(t, rjFlag);
					}
					result.add(lp);

					pos = r.start + r.length;
				}
			}
		}
		
		// Get remainder of the content:
		if (pos <= content.length() - 1) {
			String t = content.substring(pos);
			result.add(new LabelPair(t, "normal"));
		}

		return result.size();
	}
    /**
     * Split a markdown table row into its cell values.
     * Handles leading/trailing pipes, escaped pipes and <br> line breaks; cells are trimmed.
     */
	public static ArrayList<String> splitTableRow(String line) {
        // Escaped pipes are swapped for a placeholder before splitting and restored afterwards.
        // Only one leading and one trailing pipe are removed after strip. The limit -1 keeps empty
        // cells, so "|a||b|" gives "a", "", "b" and "| x | y\|z |" gives "x", "y|z". Every <br>,
        // <br/> or <BR /> becomes a newline.
        if (line == null) {
            return new ArrayList<String>();
        }
        String trimmed = line.replace("\\|", "\u001F");
        trimmed = trimmed.strip();
        if (trimmed.startsWith("|")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith("|")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String[] parts = trimmed.split("\\|", -1);
        ArrayList<String> out = new ArrayList<String>(parts.length);
        for (String part : parts) {
            out.add(part.strip().replace("\u001F", "|").replaceAll("(?i)<br\\s*/?>", "\n"));
        }
        return out;
    }

    public static String toPlainText(String src) {
		String content = src;
		boolean multics = false;

		// Only one prefix form is removed. Headings, "> " quotes and "`` " code lines lose their
		// markers, "%% " lines produce empty text, and bullet markers are removed after leading
		// whitespace. Ordered list numbers are left in place.
		int hl = headingLevel(src);
		if (hl > 0) {
			content = DisplayUtils.removeLeading(DisplayUtils.removeLeading(src, '#', 6), ' ', 1);
		} else if (src.startsWith("> ")) {
			content = DisplayUtils.removeLeading(DisplayUtils.removeLeading(src, '>', 1), ' ', 1);
		} else if (src.startsWith("`` ")) {
			content = DisplayUtils.removeLeading(DisplayUtils.removeLeading(src, '`', 2), ' ', 1);
			// Code lines get no inline formatting
			multics = true;
		} else if (src.startsWith("%% ")) {
			// Comment lines have no rendered text
			return "";
		} else {
			// Check for bullet list marker prefix
			int len = src.length();
			int pos = 0;
			while (pos < len) {
				String token = src.substring(pos, pos + 1);
				if ("\t ".contains(token)) {
					++pos;
				} else {
					break;
				}
			}
			String rest = pos >= len ? "" : src.substring(pos);
			if (rest.startsWith("- ") || rest.startsWith("+ ")
				|| rest.startsWith("* ") || rest.startsWith("• ")) {
				content = rest.substring(2);
			} else {
				content = src;
			}
		}

		// Tokenize inline formatting, skip embedded entries, strip formatting flag chars
		StringBuilder sb = new StringBuilder();
		{
			ArrayList<LabelPair> mjTokens = new ArrayList<LabelPair>();
			// multics switches the tokenizer to its no-markup mode, so asterisks and backticks in
			// code lines stay literal text.
			if (tokenizeInline(content, mjTokens, multics) > 0) {
				for (LabelPair token : mjTokens) {
					String value = token.value;
					String tokenValue = token.label;
					// Image, AI, comment and deleted text is dropped, as is every token whose
					// style ends in "flag" (markers, escape backslashes and code backticks). For
					// example, "**Hi** ~~x~~ a" becomes "Hi  a". Table tokens keep their full raw
					// text.
					if ("image".equals(value) || "ai_confirm".equals(value) || "ai_thinking".equals(value)
						|| "comment".equals(value) || "delete".equals(value)) {
						continue;
					}
					if ("link".equals(value)) {
						// Only include the display text of a link in plain-text output.
						if (!TextUtils.isEmpty(tokenValue)) {
							sb.append(tokenValue);
						}
						continue;
					}
					if (value.endsWith("flag"))
						continue;
					sb.append(tokenValue);
				}
			}
		}

		return sb.toString();
	}

    public static String stripTrailingDashesAndDots(String s) {
        // Works from the end backward. "example.com.-" becomes "example.com", "..." becomes "",
        // and an empty string returns "".
        int i = s.length() - 1;
        while (i >= 0) {
            char c = s.charAt(i);
            if (c == '-' || c == '.') {
                i--;
            } else {
                break;
            }
        }
        return s.substring(0, i + 1);
    }

    /**
     * Strip a bullet list marker from a line and trim the result.
     */
    public static String stripListMarker(String line) {
        // Leading tabs and spaces are skipped before the marker check, and the marker needs a
        // following space. "  - item " gives "item", while "-item" is only stripped and stays
        // "-item".
        int len = line.length();
        int pos = 0;
        while (pos < len) {
            String token = line.substring(pos, pos + 1);
            if ("\t ".contains(token)) {
                pos++;
            } else {
                break;
            }
        }
        String rest = pos >= len ? "" : line.substring(pos);
        if (rest.startsWith("- ") || rest.startsWith("+ ")
            || rest.startsWith("* ") || rest.startsWith("• ")) {
            return rest.substring(2).strip();
        }
        return line.strip();
    }
}

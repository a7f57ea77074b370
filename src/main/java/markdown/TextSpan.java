/*
 * Style and range record for a run of text. The constructor fixes the visual flags (colors,
 * typeface, italic, bold, strikethrough, hidden), while range, level, list index, text id and a
 * string attribute map stay mutable. The copy constructor reproduces every field and copies the
 * attribute entries into the copy's own map, so factories can hand out copies of a template and
 * adjust their range or attributes without touching it. Three static sets classify Android span
 * classes, and toString renders a compact debug line.
 */
package markdown;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import app.span.AttachmentSpan;
import app.span.ColorSpan;
import app.span.EmptyReplacementSpan;
import app.span.HighlightSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan;
import app.span.MarkerSpan;
import app.span.NumberMarginSpan;
import app.span.PageSpan;
import app.span.PlaceholderSpan;
import app.span.TableDrawable;
import app.span.TextHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class TextSpan {

    /**
     * Fourteen span classes, each of which also appears in KNOWN_SPANS.
     */
    public static final HashSet SUPPORTED_SPANS = new HashSet<>(Arrays.asList(
            PlaceholderSpan.class,
            EmptyReplacementSpan.class,
            NumberMarginSpan.class,
            MarkerSpan.class,
            HighlightSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,
            AbsoluteSizeSpan.class,
            ColorSpan.class,
            TextHolder.class
    ));

    /**
     * Nineteen classes: all of SUPPORTED_SPANS plus the image attachment, label, table drawable,
     * attachment and page span classes.
     */
    public static final HashSet KNOWN_SPANS = new HashSet<>(Arrays.asList(
            PlaceholderSpan.class,
            EmptyReplacementSpan.class,
            NumberMarginSpan.class,
            MarkerSpan.class,
            HighlightSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,
            AbsoluteSizeSpan.class,
            ImageAttachmentSpan.class,
            LabelSpan.class,
            TableDrawable.class,
            AttachmentSpan.class,
            PageSpan.class,
            ColorSpan.class,
            TextHolder.class
    ));

    /**
     * The twelve SUPPORTED_SPANS classes other than NumberMarginSpan and ColorSpan.
     */
    public static final HashSet INLINE_SPANS = new HashSet<>(Arrays.asList(
            PlaceholderSpan.class,
            EmptyReplacementSpan.class,
            MarkerSpan.class,
            HighlightSpan.class,
            BackgroundColorSpan.class,
            ForegroundColorSpan.class,
            TypefaceSpan.class,
            StyleSpan.class,
            StrikethroughSpan.class,
            UnderlineSpan.class,
            AbsoluteSizeSpan.class,
            TextHolder.class
    ));
	public final Typeface typeface;
	public final HashMap<String, String> attributes = new HashMap<>();
	public boolean paragraph;
	/**
	 * -1 means no level; listIndex below uses -1 the same way.
	 */
	public int level = -1;
	public int listIndex = -1;
	public final boolean bold;
	public final boolean italic;
	public final boolean strikethrough;
	/**
	 * A positive value is a pixel size, 0 prints as auto, and a negative value such as the default
	 * -1 is left out of toString.
	 */
	public int size;
	/**
	 * RichTextFormatter stores its line id here; createParagraph stores its displayText.
	 */
	public String text = null;
	public final int foregroundColor;
	public final int backgroundColor;
	/**
	 * The range runs from start inclusive to start + length exclusive, as toString prints it.
	 */
	public int start;
	public int length;
	public final boolean hidden;
	public boolean selected = false;
	public boolean visible = false;

	public int index = 0;

	public TextSpan(TextSpan r) {
		this(
		r.backgroundColor,
		r.foregroundColor,
		r.typeface,
		r.italic,
		r.bold,
		r.strikethrough,
		r.hidden,
		r.size,
		r.paragraph
		);
		this.start = r.start;
		this.length = r.length;

		this.level = r.level;
		this.listIndex = r.listIndex;
		this.text = r.text;
		// Entries are copied into this span's own map, so changing either span's attributes does
		// not affect the other.
		this.attributes.putAll(r.attributes);
		this.selected = r.selected;
		this.visible = r.visible;
		this.index = r.index;
	}

	public TextSpan(
		int bgColor,
		int fgColor,
		Typeface font,
		boolean em,
		boolean isBold,
		boolean strike,
		boolean isHidden,
		int sizePx,
		boolean isParagraph) {
			this.backgroundColor = bgColor;
			this.foregroundColor = fgColor;
			this.typeface = font;
			this.italic = em;
			this.bold = isBold;
			this.strikethrough = strike;
			this.hidden = isHidden;
			this.size = sizePx;
			this.paragraph = isParagraph;
			this.start = 0;
			this.length = 0;
		}
    public TextSpan() {
        // Defaults: no colors or typeface, all flags false, size -1, and not a paragraph.
        this(0, 0, null, false, false, false, false, -1, false);
    }

    /**
     * Builds a paragraph span covering 0 to length, with default styling and size -1.
     */
    public static TextSpan createParagraph(int length, String displayText) {
        TextSpan creat = new TextSpan(0, 0, null, false, false, false, false, -1, true);

        creat.start = 0;
        creat.length = length;
        creat.text = displayText;

        return creat;
    }

    @Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        if (paragraph) {
            sb.append("para:");
        } else {
            sb.append("attr:");
        }
        // Example: a bold non-paragraph span at start 3 with length 4, no text and size 0 prints
        // "attr:3 - 7: b;size:auto;".
        sb.append(start).append(" - ").append(start + length).append(": ");
        if (paragraph) {
            sb.append(text).append(";");
            sb.append("level=").append(level).append(";");
        } else if (!TextUtils.isEmpty(text)) {
            sb.append(text).append(";");
        }
        // A hidden span prints only "hidden;", and its colors, font and style flags are skipped.
        if (hidden) {
            sb.append("hidden;");
        } else {
            if (backgroundColor != 0) {
                sb.append("bg;");
            }
            if (foregroundColor != 0) {
                sb.append("fg;");
            }
            if (typeface != null) {
                sb.append("font;");
            }
            if (italic) {
                sb.append("em;");
            }
            if (bold) {
                sb.append("b;");
            }
            if (strikethrough) {
                sb.append("del;");
            }
            if (this.size > 0) {
                sb.append("size:").append(size).append(";");
            } else if (this.size == 0) {
                sb.append("size:auto;");
            }
        }
        HashMap attrs = this.attributes;
        if (!attrs.isEmpty()) {
            sb.append("{");
            // HashMap iteration order is unspecified, so the attributes may print in any order.
            for (Iterator keys = attrs.keySet().iterator(); keys.hasNext(); ) {
                String key = (String) keys.next();
                sb.append(key).append("=").append((String) attrs.get(key)).append(";");
            }
            sb.append("}");
        }
        String result = sb.toString();
        return result;
    }

}

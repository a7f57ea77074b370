/*
 * MarkdownParser variant that renders markdown as uniformly styled text so that page breaks can be
 * measured. Nearly every span factory returns a fresh copy of plainStyle, and images, links,
 * tables and AI content collapse into short bracketed tags. beginDocument resets the heading count
 * and the consumed length, and after two headings the break rules stop adding newlines. isFull
 * lays out each block at the configured width and marks the page end once its height passes
 * maxHeight plus PADDING.
 */
package markdown;

import android.text.TextUtils;

import co.renbevio.android.wm_Application;

import app.sync.DisplayUtils;

import pro.renbevio.android.R;

public final class PaginatingFormatter extends MarkdownParser {
	public final int width;
	public final int maxHeight;
	/**
	 * A fixed slack of 20 dp, converted to pixels once when the class loads; a block overflows
	 * only past maxHeight plus this amount.
	 */
	public static final int PADDING = DisplayUtils.dpToPx(20.0F, true);
	public final TextSpan plainStyle;
	/**
	 * Differs from plainStyle only in the bold flag; neither template sets hidden.
	 */
	public final TextSpan hiddenStyle;
	/**
	 * Running character count of the blocks passed to isFull, each counted as its length plus one.
	 */
	public int consumed;
	public int counter;

    @Override
	public TextSpan newHeading(int level)
	{
		// The counter is incremented before the check, so it goes from 0 to 1 on the first heading
		// and from 1 to 2 on the second, and both get the bold template; the third heading reaches
		// 3 and gets plainStyle.
		if (++counter >= 3) {
			return new TextSpan(plainStyle);
		}

		return new TextSpan(hiddenStyle);
	}

    @Override
	public TextSpan newEmphasis()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newHighlight()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public String softBreak(String currentTrimmed, String nextTrimmed)
	{
		
		// Once two headings have been seen, every soft break becomes a space; before that, a
		// newline is kept after a heading line and before one.
		if (counter >= 2)
		return " ";
		
		if (currentTrimmed.startsWith("#"))
		return "\n";
		
		if (!currentTrimmed.startsWith("#") && nextTrimmed != null && nextTrimmed.startsWith("#")) {
			return "\n";
		}

		return " ";
	}

    @Override
	public String lineBreak(String currentTrimmed, String nextTrimmed)
	{
		// Yields a newline only when the current line is non-empty and not a heading, and the next
		// line exists and is a heading; once two headings have been seen, it always yields an
		// empty string.
		if (counter >= 2)
		return "";
		
		if (TextUtils.isEmpty(currentTrimmed)) {
			return "";
		}
		
		if (currentTrimmed.startsWith("#")) {
			return "";
		}

		if (nextTrimmed == null || !nextTrimmed.startsWith("#")) {
			return "";
		}
		
		return "\n";
	}

    @Override
	public int getMaxLength()
	{
		return 4000;
	}

    @Override
	public boolean isFull(AttributedString block)
	{
		// Lays out the block's spannable at the configured width to get its height in pixels.
		int height = DisplayUtils.createLayout(block.getSpannable(true), width, 1f).getHeight();

		// consumed grows even when the block fits, so pageStart marks the offset just past the
		// block that overflowed; for example, consumed 120 and a 39-character block give 160.
		int newConsumed = consumed + block.text.length() + 1;
		consumed = newConsumed;

		if (height > maxHeight + PADDING) {
			pageStart = newConsumed;
			return true;
		}

		return false;
	}

    @Override
	public void beginDocument()
	{
		consumed = 0;
		counter = 0;
	}

    @Override
	public TextSpan newOrderedMarker(int indentLevel, int x)
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newOrderedNumber(int indentLevel, int listIndex)
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newQuote()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newBulletItem(int indentLevel)
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public String transformBulletText(String raw)
	{
		return raw;
	}

    @Override
	public AttributedString newImageBlock(String rawFlags, String altText, String url, String title, boolean isFullLine, boolean prevPunct, boolean nextPunct)
	{
		String prefix = isFullLine ? "" : " ";
		String suffix = prevPunct || nextPunct ? "" : " ";

		AttributedString block = new AttributedString(prefix + "[" + wm_Application.getResourceString(R.string.flag_img) + "]" + suffix);
		block.addSpan(new TextSpan(plainStyle));
		return block;
	}

    @Override
	public AttributedString newLinkBlock(String rawFlags, String optionsBlob, String linkText, String url)
	{
		AttributedString block = new AttributedString("[" + optionsBlob + "]");
		block.addSpan(new TextSpan(plainStyle));
		return block;
	}

    @Override
	public AttributedString newTableBlock(String tableJson, String rawFlags)
	{
		AttributedString block = new AttributedString("[" + wm_Application.getResourceString(R.string.flag_tbl) + "]");
		block.addSpan(new TextSpan(plainStyle));
		return block;
	}

    @Override
	public AttributedString newAiBlock()
	{
		AttributedString block = new AttributedString("[" + wm_Application.getResourceString(R.string.flag_ai) + "]");
		block.addSpan(new TextSpan(plainStyle));
		return block;
	}

    @Override
	public TextSpan newStrongSpan()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newCodeSpan()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newCodeBlock()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newUnderlineSpan()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newNoteSpan()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newNode()
	{
		return new TextSpan(plainStyle);
	}

    @Override
	public TextSpan newStrikeSpan()
	{
		return new TextSpan(plainStyle);
	}

	public PaginatingFormatter(int maxHeight, int width) {
        this.maxHeight = maxHeight;
        this.width = width;
        consumed = 0;
        plainStyle = new TextSpan(0, 0, null, false, false, false, false, 15, false);
        hiddenStyle = new TextSpan(0, 0, null, false, true, false, false, 15, false);
    }
}

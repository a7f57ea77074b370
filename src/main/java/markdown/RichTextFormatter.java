/*
 * MarkdownParser variant that turns markdown into attribute-tagged spans. beginLine draws a new id
 * into source, and every factory writes that id into its span's text, so spans from one line share
 * it; before the first beginLine call the id is null. Paragraph kinds go under the "para"
 * attribute and character kinds under "format". Span factories leave start and length at zero for
 * the caller to fill in, while block factories cover their whole text.
 */
package markdown;

import java.util.HashMap;

import app.sync.DisplayUtils;
import app.sync.SheetDatabase;

public final class RichTextFormatter extends MarkdownParser {
	/**
	 * Id of the line being built; beginLine replaces it.
	 */
	public String source;

    @Override
	public TextSpan newHeading(int level)
	{
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.level = level;
		span.attributes.put("para", "heading");
		return span;
	}

    @Override
	public TextSpan newEmphasis()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("format", "italic");
		return span;
	}

    @Override
	public TextSpan newHighlight()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("format", "marked");
		return span;
	}

    @Override
	public TextSpan newOrderedItem(int indentLevel, int listIndex)
	{
		// Ordered items record both their nesting level and their position in the list.
		TextSpan span = new TextSpan();
		span.text = source;
		span.paragraph = true;
		span.level = indentLevel;
		span.listIndex = listIndex;
		span.attributes.put("para", "orderedlist");
		return span;
	}

    /**
     * The marker span carries the orderedlist paragraph kind plus a format tag for the list flag;
     * neither this method nor newOrderedNumber sets the paragraph flag.
     */
    @Override
	public TextSpan newOrderedMarker(int indentLevel, int listIndex)
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.level = indentLevel;
		span.listIndex = listIndex;
		HashMap attrs = span.attributes;
		attrs.put("para", "orderedlist");
		attrs.put("format", "orderedlistflag");
		return span;
	}

    @Override
	public TextSpan newOrderedNumber(int indentLevel, int listIndex)
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.level = indentLevel;
		span.listIndex = listIndex;
		span.attributes.put("para", "orderedlist");
		return span;
	}

    @Override
	public TextSpan newQuote()
	{
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.attributes.put("para", "quote");
		return span;
	}

    @Override
	public TextSpan newBulletItem(int indentLevel)
	{
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.level = indentLevel;
		span.attributes.put("para", "list");
		return span;
	}

    @Override
	public String transformBulletText(String raw)
	{
		// Bullet text passes through unchanged.
		return raw;
	}

    @Override
	public TextSpan newLinkSpan()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("format", "url");
		return span;
	}

    @Override
	public AttributedString newImageBlock(String rawFlags, String altText, String url, String title, boolean isFullLine, boolean prevPunct, boolean nextPunct)
	{
		// The block text is rawFlags. altText is stored as given under key, while a null url or
		// title becomes an empty string under original_name or size.
		AttributedString block = new AttributedString(rawFlags);
	
		TextSpan span = new TextSpan();
		span.text = source;
		
		HashMap attrs = span.attributes;
		attrs.put("format", "image");
		attrs.put("image", "1");
		attrs.put("key", altText);

		String databaseKey = SheetDatabase.databaseKey;
		attrs.put("original_name", url == null? "" : url);
		attrs.put("size", title == null? "" : title);
		
		// The span runs from 0 over the whole block; for example, a 12-character rawFlags gives
		// start 0 and length 12.
		int l = block.text.length();
		span.start = 0;
		span.length = l;
		block.addSpan(span);

		return block;
	}

    @Override
	public AttributedString newLinkBlock(String rawFlags, String optionsBlob, String linkText, String url)
	{
		// Attribute values come from the parameters in order: text from optionsBlob, url from
		// linkText and title from url, with each null mapped to an empty string.
		AttributedString block = new AttributedString(rawFlags);
	
		TextSpan span = new TextSpan();
		span.text = source;
		
		HashMap attrs = span.attributes;
		attrs.put("format", "link");
		attrs.put("link", "1");

		String databaseKey = SheetDatabase.databaseKey;
		attrs.put("text", optionsBlob == null? "" : optionsBlob);
		attrs.put("url", linkText == null? "" : linkText);
		attrs.put("title", url == null? "" : url);
		
		int l = block.text.length();
		span.start = 0;
		span.length = l;

		block.addSpan(span);

		return block;
	}

    @Override
	public void styleMarker(TextSpan span)
	{
		// Only stamps the current line id; the span's other fields stay as given.
		span.text = source;
	}

    @Override
	public AttributedString newTableBlock(String tableJson, String rawFlags)
	{
		// The block text is tableJson, and rawFlags goes into the "text" attribute, and into
		// "table_text", from which getSpannable builds the table drawable.
		AttributedString block = new AttributedString(tableJson);
	
		TextSpan span = new TextSpan();
		span.text = source;
		
		HashMap attrs = span.attributes;
		attrs.put("format", "table");
		attrs.put("table", "1");

		String databaseKey = SheetDatabase.databaseKey;
		attrs.put("text", rawFlags == null? "" : rawFlags);
		attrs.put("table_text", rawFlags == null? "" : rawFlags);
		
		int l = block.text.length();
		span.start = 0;
		span.length = l;
		block.addSpan(span);

		return block;
	}

    @Override
	public void beginLine()
	{
		// Runs once per line before the span factories, so spans of a new line get a fresh id.
		source = DisplayUtils.generateId();
	}

    @Override
	public AttributedString newEmptyBlock()
	{
		// An empty line becomes a one-character "-" block carrying a sep paragraph span of length
		// 1.
		AttributedString block = new AttributedString("-");
	
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.attributes.put("para", "sep");
		
		int l = block.text.length();
		span.start = 0;
		span.length = l;
		block.addSpan(span);

		return block;
	}

    @Override
	public TextSpan newStrongSpan()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("format", "bold");
		return span;
	}

    @Override
	public TextSpan newCodeSpan()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("format", "code");
		return span;
	}

    @Override
	public TextSpan newCodeBlock()
	{
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.attributes.put("para", "codeblock");
		return span;
	}

    @Override
	public TextSpan newUnderlineSpan()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		HashMap attrs = span.attributes;
		// Stored as the comment format, together with a comment flag attribute.
		attrs.put("format", "comment");
		attrs.put("comment", "1");
		return span;
	}

    @Override
	public TextSpan newNoteSpan()
	{
		TextSpan span = new TextSpan();
		span.paragraph = true;
		span.text = source;
		span.attributes.put("para", "commentblock");
		return span;
	}

    @Override
	public TextSpan newNode()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		span.attributes.put("para", "normal");
		return span;
	}

    @Override
	public TextSpan newStrikeSpan()
	{
		TextSpan span = new TextSpan();
		span.text = source;
		HashMap attrs = span.attributes;
		// Strike spans carry both a delete format and a delete flag attribute.
		attrs.put("format", "delete");
		attrs.put("delete", "1");
		return span;
	}
}

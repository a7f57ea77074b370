/*
 * MarkdownParser variant that flattens images, links and tables into plain text, with no spans
 * attached.
 */
package markdown;

import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public final class PlainTextFormatter extends MarkdownParser {
    @Override
    public AttributedString newImageBlock(String rawFlags, String altText, String url, String title, boolean isFullLine, boolean prevPunct, boolean nextPunct) {
        // The tag gets no leading space on a full line and no trailing space next to punctuation,
        // so an inline image between two words becomes space, tag, space.
        String prefix = isFullLine ? "" : " ";
        String suffix = prevPunct || nextPunct ? "" : " ";
		StringBuilder block = new StringBuilder(prefix);
		
        block.append("[");
        block.append(wm_Application.getResourceString(R.string.flag_img));
        block.append("]");
        block.append(suffix);

		return new AttributedString(block.toString());
    }

    @Override
	public AttributedString newLinkBlock(String rawFlags, String optionsBlob, String linkText, String url) {
        // Only optionsBlob is kept as the text; the other arguments are ignored.
        return new AttributedString(optionsBlob);
    }

    @Override
	public AttributedString newTableBlock(String tableJson, String rawFlags) {
        return new AttributedString(wm_Application.getResourceString(R.string.flag_tbl));
    }
}

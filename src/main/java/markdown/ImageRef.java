/*
 * Abstract image reference. Subclasses supply the prefix, the target and the rendering; the alt
 * text is fixed at construction, and both sizes start as null.
 */
package markdown;

import android.util.Size;

public abstract class ImageRef {
    public static int UNSET_VALUE = -1;

    public final String alt;
    public Size displaySize;
    public Size intrinsicSize;

    public ImageRef(String alt) {
        this.alt = alt;
        this.intrinsicSize = null;
        this.displaySize = null;
    }

    public abstract String getPrefix();

    public abstract String getTarget();

    public String getAlt()
	{
		return alt;
	}

    /**
     * Example: prefix "img", alt "cat" and target "(a)" give "![img:cat(a)]".
     */
    public String toMarkdown()
	{
		return "![" + getPrefix() + ":" + getAlt() + getTarget() + "]";
	}
	
    public abstract void render();
}

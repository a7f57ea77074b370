/*
 * Element subclass whose constructor sets kind to 12 and gives its five public fields fixed
 * starting values.
 */
package document;

public final class DefaultStyle extends Element {
	public int margin;
	public int spacing;

	public String label;
	public int depth;

	public int width;

	public DefaultStyle() {
        kind = 12;

        width = 7;
        margin = 2;
        label = "AE";
        depth = 3;
        spacing = 2;
    }
}

/*
 * Element with kind 4 holding grid, size and offset values, plus a label that starts empty.
 */
package document;

public final class Layout2 extends Element {
	public int rows;
	public int columns;
	public int width;
	public int height;

    public long offset;
    public long size;

	public String label = "";

	public Layout2() {
        kind = 4;
    }
}

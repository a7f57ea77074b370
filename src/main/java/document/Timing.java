/*
 * Element holding created and modified times, a mode, and the serial that Item equality compares.
 */
package document;

public final class Timing extends Element {
	public long created;
	public long modified;
	public int mode;
	public long serial;
}

/*
 * Immutable pair of an int code and a strict flag, both set in the constructor.
 */
package document;

public final class Marker {
	public final int code;
	public final boolean strict;

	public Marker(int code, boolean strict) {
        this.code = code;
        this.strict = strict;
    }
}

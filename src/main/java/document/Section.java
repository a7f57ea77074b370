/*
 * Entry subtype with kind 1 that adds a single flagged boolean.
 */
package document;

public final class Section extends Entry {
	public boolean flagged;

	public Section() {
        kind = 1;
    }
}

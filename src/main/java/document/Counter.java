package document;

import java.util.ArrayList;

/**
 * Holds the archive's Item headers in their stored order.
 */
public final class Counter extends Element {
	public final ArrayList items = new ArrayList();

	public Counter(int kind) {
		this.kind = kind;
	}
}

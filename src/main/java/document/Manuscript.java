/*
 * Mutable document container holding an item list, counter, layout, stats, cursor and file state.
 * clone relies on Object.clone, which makes a shallow copy, so a clone shares the same items list
 * and nested objects.
 */
package document;

import java.io.File;
import java.util.ArrayList;

public final class Manuscript implements Cloneable {
	public final ArrayList items = new ArrayList();
	public Counter counter = new Counter(0);
	public File file;
	public Layout2 layout = new Layout2();
	public Stats stats = new Stats();
	public boolean dirty;
	public Selection cursor = new Selection();
	public boolean closed = false;
	public long lastModified = -1;

	public Manuscript() {
		new ArrayList<>();
	}

    @Override
	public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

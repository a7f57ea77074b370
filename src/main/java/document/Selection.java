package document;

/**
 * ZipEntryRemover moves position back by each removed entry's length and sets size to
 * capacity - 1.
 */
public final class Selection extends Element {
	public long position;
	public long capacity;
	public long size;
}

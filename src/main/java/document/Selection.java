package document;

/**
 * ZipEntryRemover moves position back by each removed entry's length and decrements size by one
 * per removal.
 */
public final class Selection extends Element {
	public long position;
	public long capacity;
	public long size;
}

/*
 * Element holding a count, a retry count, a duration and a total.
 */
package document;

public final class Stats extends Element {
	public int count;
	public int retries;
	public long duration;
	public long total;
}

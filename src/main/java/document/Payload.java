/*
 * Element holding a sequence number, flag bits and a raw byte array; nothing here sets kind, so it
 * stays 0.
 */
package document;

public final class Payload extends Element {
	public long sequence;
	public int flags;
	public byte[] payload;
}

/*
 * Encodes nothing: sets kind 2, an empty byte array and zero length.
 */
package app.encoding;

public final class EmptyText extends EncodedText {

    @Override
    public final void encode() {
        super.kind = (byte) 2;
        super.bytes = new byte[0];
        super.length = (byte) 0;
    }
}

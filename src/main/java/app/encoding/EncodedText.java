/*
 * Subclasses fill the public kind, length and bytes fields when encode runs.
 */
package app.encoding;

import java.io.UnsupportedEncodingException;

public abstract class EncodedText {

    public byte kind;
    public byte length;
    public byte[] bytes;

    public abstract void encode() throws UnsupportedEncodingException;

}

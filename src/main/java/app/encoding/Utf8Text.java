/*
 * Encodes a string as UTF-8, storing kind 1, the bytes and their count in the inherited fields.
 */
package app.encoding;

import java.io.UnsupportedEncodingException;

public final class Utf8Text extends EncodedText {

    public final String text;

    public Utf8Text(String text) {
        this.text = text;
    }

    @Override
    public final void encode() throws UnsupportedEncodingException {
        super.kind = (byte) 1;
        // The byte count is cast to byte, so only its low 8 bits survive: 200 bytes give length
        // -56.
        super.length = (byte) (super.bytes = this.text.getBytes("UTF-8")).length;
    }
}

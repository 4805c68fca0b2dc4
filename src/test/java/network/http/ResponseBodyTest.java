/*
 * Checks how BufferedResponseBody.readString picks a charset: the Content-Type charset, else
 * UTF-8, with a byte order mark overriding both and left out of the text.
 */
package network.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import network.io.BufferedInput;

public class ResponseBodyTest {

    private static String read(String contentType, byte[] bytes) {
        // A null content type gives a null MediaType; the declared length is always the byte
        // count.
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        return new BufferedResponseBody(type, bytes.length, new BufferedInput(bytes)).readString();
    }

    @Test
    public void readStringUsesTheContentTypeCharsetElseUtf8() {
        assertEquals("café", read("text/plain; charset=ISO-8859-1", "café".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("café", read(null, "café".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void byteOrderMarkWinsAndIsSkipped() {
        // Encoded without a mark; FF FE prepended below is the UTF-16LE byte order mark, which has
        // to beat the ISO-8859-1 label.
        byte[] text = "hé".getBytes(StandardCharsets.UTF_16LE);
        byte[] withBom = new byte[text.length + 2];
        withBom[0] = (byte) 0xff;
        withBom[1] = (byte) 0xfe;
        System.arraycopy(text, 0, withBom, 2, text.length);
        assertEquals("hé", read("text/plain; charset=ISO-8859-1", withBom));

        byte[] utf8 = "ok".getBytes(StandardCharsets.UTF_8);
        // EF BB BF is the UTF-8 byte order mark, followed by the two bytes of "ok".
        byte[] utf8Bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, utf8[0], utf8[1]};
        assertEquals("ok", read(null, utf8Bom));
    }
}

package network.http.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import network.io.BufferedInput;

public final class NetworkUtil {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private NetworkUtil() {
    }

    /**
     * A byte-order mark at the start of the input wins over the given charset and is skipped.
     */
    public static Charset resolveCharset(BufferedInput source, Charset charset) {
        InputStream in = source.in;
        try {
            // Marks 4 bytes ahead so reset goes back to the start after peeking.
            in.mark(4);
            byte[] b = new byte[4];
            int n = 0;
            int read;
            // Loops because a single read may return fewer than 4 bytes; n ends below 4 only at
            // end of stream.
            while (n < 4 && (read = in.read(b, n, 4 - n)) != -1) {
                n += read;
            }
            in.reset();
            Charset bomCharset = null;
            int bomLength = 0;
            // & 0xff compares the signed bytes as unsigned values.
            if (n >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
                bomCharset = StandardCharsets.UTF_8;
                bomLength = 3;
            } else if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xff) == 0xfe && (b[3] & 0xff) == 0xff) {
                bomCharset = Charset.forName("UTF-32BE");
                bomLength = 4;
            } else if (n >= 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe && b[2] == 0 && b[3] == 0) {
                bomCharset = Charset.forName("UTF-32LE");
                bomLength = 4;
            } else if (n >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
                bomCharset = StandardCharsets.UTF_16BE;
                bomLength = 2;
            } else if (n >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
                bomCharset = StandardCharsets.UTF_16LE;
                bomLength = 2;
            }
            if (bomCharset == null) {
                // Without a mark the given charset stands and no bytes are consumed.
                return charset;
            }
            // Skips the mark so it is not decoded as text.
            in.skip(bomLength);
            return bomCharset;
        } catch (IOException e) {
            // An I/O failure surfaces unchecked.
            throw new RuntimeException(e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}

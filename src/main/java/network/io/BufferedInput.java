package network.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A body's bytes, read through a buffer that can look ahead (for a byte-order mark).
 */
public class BufferedInput implements Closeable {

    public final InputStream in;

    public BufferedInput(InputStream in) {
        // Wraps only when needed, since resolveCharset relies on mark and reset.
        this.in = in.markSupported() ? in : new BufferedInputStream(in);
    }

    public BufferedInput(byte[] bytes) {
        // ByteArrayInputStream supports mark, so byte input is never wrapped again.
        this(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads all that is left and decodes it with the given charset.
     */
    public String readString(Charset charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until the end of the stream; the stream is not closed here.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

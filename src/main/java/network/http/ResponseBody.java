/*
 * Describes a response body as a media type, a length and a buffered source. It reads the body as
 * text in the right charset and closes the source afterward.
 */
package network.http;

import java.io.Closeable;
import java.nio.charset.Charset;

import network.http.util.NetworkUtil;
import network.io.BufferedInput;

public abstract class ResponseBody implements Closeable {

    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedInput source();

    public final String readString() {
        BufferedInput source = source();
        try {
            MediaType contentType = contentType();
            // Falls back to the default charset when there is no content type or it names no
            // charset.
            Charset charset = NetworkUtil.DEFAULT_CHARSET;
            if (contentType != null) {
                String charsetName = contentType.charsetName;
                if (charsetName != null) {
                    // An unknown or illegal charset name makes Charset.forName throw, but the
                    // finally block still closes the source.
                    charset = Charset.forName(charsetName);
                }
            }
            // The source is closed in finally, so the body can be read only once.
            return source.readString(NetworkUtil.resolveCharset(source, charset));
        } finally {
            NetworkUtil.closeQuietly(source);
        }
    }

    @Override
    public void close() {
        NetworkUtil.closeQuietly(source());
    }
}

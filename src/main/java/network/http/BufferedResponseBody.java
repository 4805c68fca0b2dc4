package network.http;

import network.io.BufferedInput;

/**
 * Returns exactly the media type, length and buffered source given at construction. The inherited
 * readString and close both act on that one source.
 */
public final class BufferedResponseBody extends ResponseBody {

    public final MediaType contentType;
    public final long contentLength;
    public final BufferedInput source;

    public BufferedResponseBody(MediaType contentType, long contentLength, BufferedInput source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

    @Override
    public BufferedInput source() {
        return this.source;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }
}

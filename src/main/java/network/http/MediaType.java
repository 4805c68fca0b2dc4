package network.http;

import java.util.Locale;

/**
 * A content type, with the charset it names (null when it names none).
 */
public final class MediaType {

    public final String mediaType;
    public final String charsetName;

    public MediaType(String mediaType, String charsetName) {
        this.mediaType = mediaType;
        this.charsetName = charsetName;
    }

    /**
     * Parses a content-type text such as "text/plain; charset=utf-8".
     */
    public static MediaType parse(String contentType) {
        // Only the charset parameter is read; when it repeats, the last one wins.
        String charsetName = null;
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().toLowerCase(Locale.US).equals("charset")) {
                // Quotes are stripped: charset="utf-8" gives utf-8.
                charsetName = pair[1].trim().replace("\"", "");
            }
        }
        // The type keeps its case; contentType must not be null.
        return new MediaType(parts[0].trim(), charsetName);
    }
}

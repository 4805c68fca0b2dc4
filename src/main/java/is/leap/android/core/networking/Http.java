/*
 * Builds and runs HTTP requests on top of HttpURLConnection. A Request collects the method, URL,
 * query, headers, body and callbacks, and execute hands a RequestTask to the ThreadExecutor. On
 * that thread the task opens the connection, writes the body and reads the reply in chunks,
 * reporting progress as it goes. It then delivers a Response, or the IOException, back through
 * Request.sendResponse to the HttpCb. Configure the Request fully before calling execute, because
 * the task reads its fields later on the executor thread.
 */
package is.leap.android.core.networking;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lightweight wrapper for Android's HttpURLConnection.
 */
public class Http {
    /**
     * Charset name used both for string bodies and for URL-encoding query parameters.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * onResponse receives every reply that was read, including 4xx and 5xx statuses; onFailure is
     * reached from RequestTask only on an IOException, and then the response is null.
     */
    public interface HttpCb {
        void onResponse(Request req, Response resp);

        void onFailure(Request req, Response resp, Exception ex);
    }

    /**
     * total is the Content-Length value, and percentage is current * 100 / total, truncated.
     */
    public interface ProgressCb {
        void progress(Request request, int current, int total, int percentage);
    }

    /**
     * Plain string constants for the Request constructor; with SOURCE retention the annotation
     * itself is not kept after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Method {
        String GET    = "GET";
        String POST   = "POST";
        String PUT    = "PUT";
        String DELETE = "DELETE";
    }

    /**
     * Encapsulates the HTTP response, handling both raw byte data and parsed string data.
     */
    public static class Response {
        /**
         * Body bytes, read from the input stream for statuses 200–399 and from the error stream
         * otherwise; empty when there is no error stream.
         */
        public final byte[] data;
        public final int status;
        public final String message;
        /**
         * Held in a case-insensitive TreeMap, so "content-length" and "Content-Length" find the
         * same entry.
         */
        public final Map<String, List<String>> respHeaders;

        public Response(byte[] data, int status, String message, Map<String, List<String>> respHeaders) {
            this.data = data;
            this.status = status;
            this.message = message;
            this.respHeaders = respHeaders;
        }

        /**
         * An empty body yields an empty object instead of a parse error; any other text that is
         * not a JSON object throws JSONException.
         */
        public JSONObject asJSONObject() throws JSONException {
            String text = asString();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public String asString() {
            return AppUtils.bytesToUtf8String(data);
        }
    }

    /**
     * The background task responsible for executing the HTTP request and parsing the response.
     */
    public static class RequestTask implements Runnable {

        private final Request req;
        /**
         * Milliseconds, applied only to establishing the connection.
         */
        private final int CONNECT_TIMEOUT = 10000;

        public RequestTask(Request req) {
            this.req = req;
        }

        private HttpURLConnection request() throws IOException {
            URL url = new URL(req.uri + req.getQueryString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(req.method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setDoInput(true);

            if (req.loggingEnabled) {
                LeapLogger.logCore("Http : URL : " + url.toString());
                LeapLogger.logCore("Http : Method : " + req.method);
                LeapLogger.logCore("Http : Headers : " + req.header.toString());
                if (req.body != null) {
                    LeapLogger.logCore("Http : Request Body : " + AppUtils.bytesToUtf8String(req.body));
                }
            }

            // Headers must be set before getOutputStream below, since that call connects and
            // request properties can no longer be changed afterwards.
            for (Map.Entry<String, String> entry : req.header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (req.body != null) {
                // Output must be enabled before getOutputStream is called, or that call fails.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(req.body);
                } catch (IOException e) {
                    // Drops the connection when the body write fails, then rethrows so run reports
                    // the failure; the finally block still closes the stream.
                    connection.disconnect();
                    throw e;
                } finally {
                    os.close();
                }
            }
            // When a body was written the connection is already open and this call has no further
            // effect.
            connection.connect();
            return connection;
        }

        /**
         * Reads status, headers and body, then passes the Response to the request's callback;
         * IOExceptions propagate to run.
         */
        private void parseResponse(HttpURLConnection connection) throws IOException {
            InputStream is = null;
            ByteArrayOutputStream buffer = null;

            try {
                buffer = new ByteArrayOutputStream();
                // The first call that waits for the server's reply; a network failure here
                // surfaces as IOException.
                int statusCode = connection.getResponseCode();
                if (req.loggingEnabled) {
                    LeapLogger.logCore("Http : Response Status Code : " + statusCode + " for URL: " + connection.getURL());
                }
                String respMsg = connection.getResponseMessage();
                // Treats 200–399 as success, so a 304 is read from getInputStream while a 404 is
                // read from the error stream.
                boolean success = statusCode >= HttpURLConnection.HTTP_OK &&
                        statusCode < HttpURLConnection.HTTP_BAD_REQUEST;

                Map<String, List<String>> respHeaders =
                        new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // The status line comes under a null key, which the case-insensitive map cannot hold
                Map<String, List<String>> headerFields = new HashMap<>(connection.getHeaderFields());
                headerFields.remove(null);
                // If two header names differ only in case, a single entry remains in the
                // case-insensitive map.
                respHeaders.putAll(headerFields);

                if (success) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }

                // -1 marks an unknown length, and in that case no progress is reported at all.
                int contentLength = -1;
                if (respHeaders.containsKey("Content-Length")) {
                    String rawContentLength = respHeaders.get("Content-Length").get(0);
                    contentLength = Integer.parseInt(rawContentLength);
                }

                // Reports 0 of total before the first byte is read.
                if (contentLength != -1) {
                    req.fireProgress(0, contentLength);
                }

                // Reads in 4 KB chunks, reporting progress after every chunk when the length is
                // known; with no error body the response has no data.
                byte[] dataBuffer = new byte[1024 * 4];
                int current = 0;
                while (is != null) {
                    int len = is.read(dataBuffer);
                    if (len == -1) {
                        break;
                    }
                    buffer.write(dataBuffer, 0, len);
                    current += len;
                    if (contentLength != -1) {
                        req.fireProgress(current, contentLength);
                    }
                }
                // Final report is always 100%, even if the stream ended early, for example after
                // 3000 of 4096 declared bytes.
                if (contentLength != -1) {
                    req.fireProgress(contentLength, contentLength);
                }

                Response response = new Response(buffer.toByteArray(), statusCode, respMsg, respHeaders);

                // The body is logged only for statuses outside 200–399.
                if (req.loggingEnabled && !success) {
                    LeapLogger.logCore("Http : Response Body : " + response.asString());
                }
                // Runs the callback on the executor thread, not the caller's thread.
                req.sendResponse(response, null);

            } finally {
                // Runs on both success and exception paths; closing the ByteArrayOutputStream has
                // no effect but keeps the cleanup uniform.
                connection.disconnect();
                if (buffer != null) {
                    buffer.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }

        @Override
        public void run() {
            try {
                // An IOException from either connecting or reading becomes onFailure with a null
                // response.
                parseResponse(request());
            } catch (IOException e) {
                req.sendResponse(null, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fluent builder class for configuring and executing HTTP requests.
     */
    public static class Request {
        private String uri;
        private final String method;
        /**
         * HashMaps, so adding a key that is already present replaces its value; iteration order is
         * unspecified.
         */
        private final Map<String, String> query = new HashMap<>(0);
        private final Map<String, String> header = new HashMap<>(0);
        /**
         * Null means no request body and no output stream.
         */
        private byte[] body;

        private HttpCb httpCb;

        private boolean loggingEnabled;

        private ProgressCb progressCb;

        public Request(String method) {
            this.method = method;
        }

        /**
         * body(String) first sets text/plain, and the header call that follows replaces it with
         * application/json; reversing these two steps would send the wrong type.
         */
        public Request body(JSONObject json) {
            body(json.toString());
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(List<JSONObject> list) {
            // List.toString joins each JSONObject's text as "[{...}, {...}]", which is a valid
            // JSON array.
            body(list.toString());
            header("Content-Type", "application/json");
            return this;
        }

        public Request body(String text) {
            // Clearing the body leaves any Content-Type already set.
            if (text == null) {
                body = null;
                return this;
            }
            header("Content-Type", "text/plain");
            try {
                // UTF-8 is supported on every Java platform, so the catch is never reached in
                // practice.
                body = text.getBytes(UTF_8);
            } catch (UnsupportedEncodingException e) {
                // do nothing
            }
            return this;
        }

        public Request body(byte[] bytes) {
            if (bytes == null) {
                body = null;
                return this;
            }
            // Keeps the caller's array itself, and sets no Content-Type header.
            body = bytes;
            return this;
        }

        public Request enableLog(boolean flag) {
            this.loggingEnabled = flag;
            return this;
        }

        public void execute(ThreadExecutor executor) {
            // Each call submits a new task, so calling it twice sends the request twice.
            executor.execute(new RequestTask(this));
        }

        public void execute(ThreadExecutor executor, HttpCb httpCb) {
            // Stored before submitting, so the task sees the callback when it finishes.
            this.httpCb = httpCb;
            execute(executor);
        }

        /*
         * <p>
         *  {@code key} and {@code value} must be non-{@code null}.
         * </p>
         */
        public Request header(String key, String value) {
            header.put(key, value);
            return this;
        }

        /*
         * <p>
         *  keys and values inside {@code map} must be non-{@code null}.
         * </p>
         */
        public Request header(Map<String, String> map) {
            header.putAll(map);
            return this;
        }

        /**
         * Returns void, so it cannot be chained; it must be set before execute to see any
         * progress.
         */
        public void onProgress(ProgressCb progressCb) {
            this.progressCb = progressCb;
        }

        /*
         * <p>
         *  query parameters, encoded in UTF-8
         * </p>
         */
        private String getQueryString() {
            // An empty map adds nothing to the URL.
            if (query.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("?");
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Only the leading "?" is present before the first pair, so "&" goes between pairs
                // only; e.g. {"q":"a b"} gives "?q=a+b".
                if (sb.length() > 1) {
                    sb.append("&");
                }
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), UTF_8));
                    sb.append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), UTF_8));
                } catch (Exception ex) {
                    // do nothing
                }
            }
            return sb.toString();
        }

        public Request query(Map<String, String> params) {
            // Merges into earlier parameters, with new values replacing existing keys.
            query.putAll(params);
            return this;
        }

        private void fireProgress(int current, int total) {
            if (progressCb == null) {
                return;
            }
            // Example: current 2048 with total 8192 gives percentage 25.
            progressCb.progress(this, current, total, (int) (((float) current / total) * 100));
        }

        public void sendResponse(Response response, Exception ex) {
            // Without an HttpCb a successful response is dropped and a failure is only printed.
            if (httpCb != null) {
                if (ex != null) {
                    httpCb.onFailure(this, response, ex);
                } else {
                    httpCb.onResponse(this, response);
                }
            } else {
                if (ex != null) {
                    ex.printStackTrace();
                }
            }
        }

        public Request url(String uri) {
            this.uri = uri;
            return this;
        }
    }
}

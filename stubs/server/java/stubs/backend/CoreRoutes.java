package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the core part of the SDK's backend (a {@link Backend.Route}): serves the config it
 * is started with (PUT config/fetch, each config base64+gzip, header x-config-compressed: true;
 * answering 304 to an app that sends back the version it was given), records analytics events
 * and exception reports (POST), and serves static files (sounds, html) from a folder.
 */
public class CoreRoutes implements Backend.Route {

    /** the response header that names the config's version, sent back by the app */
    private static final String VERSION_HEADER = "x-jiny-config-version";
    private final JSONArray configs;
    private final String version;
    private final File staticDir;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> exceptions = new CopyOnWriteArrayList<>();

    /** configJson: one config object, or an array of them; staticDir may be null. */
    public CoreRoutes(String configJson, File staticDir) throws Exception {
        String trimmed = configJson.trim();
        this.configs = trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONArray().put(new JSONObject(trimmed));
        this.version = Integer.toHexString(configs.toString().hashCode());
        this.staticDir = staticDir;
    }

    @Override
    public MockResponse serve(RecordedRequest request) throws Exception {
        String path = request.getPath();
        String method = request.getMethod();
        if ("PUT".equals(method) && path.endsWith("odin/api/v1/config/fetch")) {
            // An app that already holds this config (it sends back the version it was given) is
            // told so.
            return version.equals(request.getHeader(VERSION_HEADER)) ? new MockResponse().setResponseCode(304) : config();
        }
        if ("POST".equals(method) && path.endsWith("odin/api/v1/analytics")) {
            JSONArray sent = new JSONArray(body(request));
            for (int i = 0; i < sent.length(); i++) {
                events.add(sent.getJSONObject(i));
            }
            return new MockResponse().setResponseCode(200);
        }
        if ("POST".equals(method) && path.endsWith("odin/api/v1/exception")) {
            exceptions.add(new JSONObject(body(request)));
            return new MockResponse().setResponseCode(200);
        }
        if ("GET".equals(method) && staticDir != null) {
            File file = new File(staticDir, path.substring(1)).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(staticDir.getCanonicalPath())) {
                return new MockResponse().setResponseCode(200).setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
        }
        return null;
    }

    private MockResponse config() throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < configs.length(); i++) {
            data.put(compress(configs.getJSONObject(i).toString()));
        }
        JSONObject params = new JSONObject();
        JSONObject first = configs.getJSONObject(0);
        params.put("locale", first.getJSONArray("languages").getJSONObject(0).getString("localeId"));
        JSONObject reply = new JSONObject().put("data", data).put("params", params);
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", "application/json")
                .setHeader("x-config-compressed", "true")
                .setHeader(VERSION_HEADER, version)
                .setBody(reply.toString());
    }

    private static String compress(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The request body as text; the recorded request keeps its own copy. */
    public static String body(RecordedRequest request) {
        return request.getBody().clone().readUtf8();
    }
}

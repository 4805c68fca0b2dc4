package stubs.backend;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the creator's REST endpoints: validates dashboard rooms, trades entry codes for the
 * QR data they stand for, serves preview configurations by id and answers the upload speed check.
 * It serves what it is started with.
 */
public class CreatorRoutes implements Backend.Route {
    private static final String API = "/alfred/api/v1/";

    private final Map<String, String> rooms;
    private final Map<String, JSONObject> codes;
    private final Map<String, String> previews;

    /**
     * @param rooms    room id to room name
     * @param codes    entry code to the QR data it stands for
     * @param previews preview id to preview configuration
     */
    public CreatorRoutes(Map<String, String> rooms, Map<String, JSONObject> codes, Map<String, String> previews) {
        this.rooms = rooms;
        this.codes = codes;
        this.previews = previews;
    }

    @Override
    public MockResponse serve(RecordedRequest request) throws Exception {
        String path = request.getPath();
        if (path.startsWith(API + "apps/device-rooms/")) {
            String roomId = path.substring((API + "apps/device-rooms/").length());
            return rooms.containsKey(roomId)
                    ? new MockResponse().setBody(new JSONObject().put("id", roomId).put("name", rooms.get(roomId)).toString())
                    : new MockResponse().setResponseCode(404);
        }
        if (path.equals(API + "device/qr") && "POST".equals(request.getMethod())) {
            String secret = new JSONObject(request.getBody().readUtf8()).optString("qrSecret");
            JSONObject qr = codes.get(secret);
            return qr != null ? new MockResponse().setBody(qr.toString()) : new MockResponse().setResponseCode(400);
        }
        if (path.equals(API + "device/preview")) {
            String preview = previews.get(request.getHeader("x-preview-id"));
            return preview != null ? new MockResponse().setBody(preview)
                    : new MockResponse().setResponseCode(404).setBody("Invalid app or version");
        }
        if (path.equals(API + "device/speedCheck") && "POST".equals(request.getMethod())) {
            return new MockResponse().setBody(new JSONObject().put("requestTimeStamp", System.currentTimeMillis()).toString());
        }
        return null;
    }
}

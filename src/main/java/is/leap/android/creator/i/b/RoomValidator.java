package is.leap.android.creator.i.b;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkStarter;
import is.leap.android.creator.j.AppUtils;

import java.io.IOException;

/**
 * Checks a room id against the server and reports the result to an optional listener.
 */
public class RoomValidator implements PairingManager {
    private PairingListener callback;
    private String roomName;
    private String roomId;

    public RoomValidator(PairingListener callback) {
        this.callback = callback;
    }

    @Override
    public void setRoom(String roomId, String roomName) {
        this.roomId = roomId;
        this.roomName = roomName;
    }

    @Override
    public void clear() {
        // Only the id is cleared; the stored name stays until the next setRoom.
        roomId = null;
    }

    @Override
    public void release() {
        clear();
    }

    /**
     * Uses the router URL only while the SDK is enabled and a session is active.
     */
    private static String getBaseUrl() {
       if (SdkStarter.enabled && SdkStarter.sessionActive) {
           String baseUrl = SdkStarter.routerBaseUrl;
           SdkLog.log("Acme - Creator Config : Router Active : BaseUrl: " + baseUrl);

           return baseUrl;
        } else {
           return "https://api.acme.example/";
        }
    }

    @Override
    public void validate() {
        if (callback != null) {
            callback.onValidationStarted();
        }

        Request request;

        Request.Builder requestBuilder = new Request.Builder();
        // A null room id becomes the literal text "null" in the path.
        StringBuilder endPoint = new StringBuilder(getBaseUrl())
            .append("alfred/api/v1/apps/device-rooms")
            .append("/")
            .append(roomId);
        requestBuilder.url(endPoint.toString());
        requestBuilder.addHeader("x-auth-id", AppUtils.getAuthId());
        request = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();
        try {
            Call response = client.newCall(request);

            Response httpResponse = response.execute();
            SdkLog.log("Nimbus RoomID : Response : " + httpResponse.toString());
            // Any non-200 status and any I/O failure are both reported as an invalid room.
            if (200 != httpResponse.code()) {
                SdkLog.log("Nimbus RoomID Validation : Invalid Room");
                if (callback != null) {
                    callback.onRoomInvalid();
                }
                return;
            }
            SdkLog.log("Nimbus RoomID Validation : Valid Room");

            if (callback != null) {
                callback.onRoomValid(roomId, roomName);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onRoomInvalid();
            }
        }
    }
}

/*
 * Checks whether a stored room id exists on the server and reports the outcome to a pairing
 * listener. setRoom must come before validate, which blocks its calling thread on a GET to the
 * room's path, reporting started, then valid on status 200, or invalid on any other status or I/O
 * failure. release drops the listener so later reports go nowhere.
 */
package is.leap.android.creator.i.b;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkStarter;
import is.leap.android.creator.j.AppUtils;

import java.io.IOException;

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
        // Only the id is reset; the stored room name stays until the next setRoom.
        roomId = null;
    }

    /**
     * Also drops the listener, so a validation still running reports to no one.
     */
    @Override
    public void release() {
        clear();
        callback = null;
    }

    /**
     * Uses the router URL only while the SDK is enabled and REST routing is active.
     */
    private static String getBaseUrl() {
       if (SdkStarter.enabled && SdkStarter.restRouterActive) {
           String baseUrl = SdkStarter.routerBaseUrl;
           SdkLog.log("Acme - Creator Config : Router Active : BaseUrl: " + baseUrl);

           return baseUrl;
        } else {
           return "https://api.acme.example/";
        }
    }

    @Override
    public void validate() {
        // The listener is read once per report, as release may drop it from another thread.
        PairingListener listener = callback;
        if (listener != null) {
            listener.onValidationStarted();
        }

        Request request;

        Request.Builder requestBuilder = new Request.Builder();
        // The endpoint is the base URL, the device-rooms path and the room id joined directly, so
        // the base URL is expected to end in a slash.
        StringBuilder endPoint = new StringBuilder(getBaseUrl())
            .append("alfred/api/v1/apps/device-rooms")
            .append("/")
            .append(roomId);
        requestBuilder.url(endPoint.toString());
        requestBuilder.addHeader("x-auth-id", AppUtils.getAuthId());
        request = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();
        try {
            Call call = client.newCall(request);

            Response httpResponse = call.execute();
            SdkLog.log("Nimbus RoomID : Response : " + httpResponse.toString());
            // The body is never read, so the response is closed at once; the status code stays
            // readable after closing.
            httpResponse.close();
            listener = callback;
            if (200 != httpResponse.code()) {
                SdkLog.log("Nimbus RoomID Validation : Invalid Room");
                if (listener != null) {
                    listener.onRoomInvalid();
                }
                return;
            }
            SdkLog.log("Nimbus RoomID Validation : Valid Room");

            if (listener != null) {
                // Reports the id and name as they stand now, so a setRoom during the request
                // changes what is reported.
                listener.onRoomValid(roomId, roomName);
            }
        } catch (IOException e) {
            listener = callback;
            if (listener != null) {
                listener.onRoomInvalid();
            }
        }
    }
}

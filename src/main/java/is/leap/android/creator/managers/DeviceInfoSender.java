/*
 * Answers a device-info request by packing hardware, OS, screen size and app version fields into
 * JSON and sending it over the shared WebSocketService as a DEVICE_INFO message for the given
 * session.
 */
package is.leap.android.creator.managers;

import android.content.Context;
import android.os.Build;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.networking.WebSocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoSender {
    private static final String LOG_TAG
            = "jiny_" + DeviceInfoSender.class.getCanonicalName();

    private final WebSocketService webSocketService;

    public DeviceInfoSender(Context context, WebSocketService webSocketService) {
        this.webSocketService = webSocketService;
    }

    /**
     * If any put fails, the exception is logged and the fields added so far are still returned, so
     * the result is a JSON object string that may be incomplete.
     */
    private String buildDeviceInfoJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("name", Build.PRODUCT);
            data.put("type", "ANDROID");
            data.put("model", Build.MODEL);
            data.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            data.put("height", AppUtils.getDeviceHeight());
            data.put("width", AppUtils.getDeviceWidth());
            data.put("appVersionCode", SdkSettings.versionCode);
            data.put("appVersionName", SdkSettings.versionName);
            data.put("authToolVersionCode", 1);
            data.put("authToolVersionName", "1.0.5");
        } catch (JSONException e) {
            e.printStackTrace();
            SdkLog.logMessage(LOG_TAG + e.getMessage());
        }
        return data.toString();
    }

    public void sendDeviceInfo(String sessionId) {
        String deviceInfo = buildDeviceInfoJson();
        JSONObject message = new JSONObject();
        try {
            // The device info goes in as a JSON string, not as a nested object, so the receiver
            // has to parse dataPacket a second time.
            message.put("dataPacket", deviceInfo);
            message.put("commandType", "DEVICE_INFO");
            webSocketService.send(sessionId, "message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

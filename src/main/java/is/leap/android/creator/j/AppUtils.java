/*
 * Static helpers shared across the SDK: screen size and density conversion, package and version
 * lookup, background handler setup, API key lookup, intents and view visibility, and an upload
 * speed check. The speed check builds a large JSON payload once, POSTs it with the auth header,
 * and derives upload time from the server's echoed request timestamp minus the local send time.
 * Size helpers take the current activity and return zero or empty rectangles when there is none.
 */
package is.leap.android.creator.j;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.PrefsStore;
import is.leap.android.creator.R;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.listeners.SpeedCheckListeners;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Density is relative to 160 dpi; for example at 480 dpi the divisor is 3, so 300 px
        // becomes 100 dp.
        return px / (metrics.densityDpi / 160f);
    }

    private static int getScreenHeight(Activity activity){
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size.y;
    }

    /**
     * Returns null when there is no package manager or the app's own package cannot be found, with
     * the reason logged in the latter case.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();

            if (packageManager == null) {
                return null;
            }

            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.logMessage(e.getMessage());

            return null;
        }
    }

    public static Handler createHandler(HandlerThread thread) {
        return new Handler(thread.getLooper());
    }

    /**
     * The thread is started before being returned because getLooper returns null for a thread that
     * was never started, so createHandler needs a thread from here.
     */
    public static HandlerThread startHandlerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    /**
     * Prefers the in-memory key and, when it is null or empty, loads the stored key and caches it
     * back, so later calls skip the store.
     */
    public static String getAuthId() {
        String apiKey = CreatorSdk.apiKey;
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = PrefsStore.getInstance().getApiKey();
            CreatorSdk.apiKey = apiKey;
        }

        return apiKey;
    }

    /**
     * Yields the text NULL for missing info; on Android P and later the long version code is used,
     * before that the int field.
     */
    public static String getVersionCodeString(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return "NULL";
        }

        String versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = String.valueOf(packageInfo.getLongVersionCode());
        } else {
            versionCode = String.valueOf(packageInfo.versionCode);
        }

        return versionCode;
    }

    private static Request buildSpeedCheckRequest(String baseUrl, RequestBody body) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("POST", body);
        requestBuilder.addHeader("x-auth-id", getAuthId());

        StringBuilder endPoint = new StringBuilder(baseUrl)
                .append("alfred/api/v1/device/speedCheck");
        requestBuilder.url(endPoint.toString());

        return requestBuilder.build();
    }

    /**
     * Reads and closes the body, returning null for empty text or a missing requestTimeStamp
     * field; a numeric field comes back as its decimal text.
     */
    private static String parseRequestTimestamp(ResponseBody responseBody) throws JSONException, IOException {
        String body = responseBody.string();

        if (body == null || body.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(body);
        Object requestTimestamp = jsonObject.opt("requestTimeStamp");
        if (requestTimestamp == null) {
            return null;
        }
        return String.valueOf(requestTimestamp);
    }

    public static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Blocks the calling thread on a synchronous POST; with a null client it returns without
     * calling the callback at all.
     */
    public static void runSpeedCheck(OkHttpClient client, String baseUrl, SpeedCheckListeners.SpeedCheckCallback callback) {
        if (client == null) {
            return;
        }

        long requestStartTime = System.currentTimeMillis();

        String jsonData = "{ \"key\" : \"" + getSpeedCheckPayload() + "\"}";

        MediaType mediaType = MediaType.get("application/json");
        RequestBody body = RequestBody.create(mediaType, jsonData);

        Request request = buildSpeedCheckRequest(baseUrl, body);

        try {
            Call call = client.newCall(request);

            Response httpResponse = call.execute();
            ResponseBody responseBody = httpResponse.body();

            if (200 == httpResponse.code()) {
                String requestTimestampStr = parseRequestTimestamp(responseBody);

                if (requestTimestampStr != null) {
                    long requestTimestamp = Long.parseLong(requestTimestampStr);

                    // Server timestamp minus local start: a start of 1000 and a stamp of 3500 give
                    // 2500 ms, reported as 2.5 seconds.
                    long uploadMillis = requestTimestamp - requestStartTime;

                    // Size is in KB of characters: the payload of 301 UUIDs is 10,836 characters,
                    // plus 13 of JSON wrapping, giving 10,849 / 1024, about 10.6.
                    SdkLog.log("Upload Payload Size: " + jsonData.length() / 1024f);
                    float uploadResponseTime = uploadMillis / 1000f;
                    SdkLog.log("Upload Response Time: " + uploadResponseTime);

                    callback.onSpeedCheckCompleted(jsonData.length() / 1024f, uploadResponseTime);
                } else {
                    callback.onSpeedCheckFailed();
                }
            } else {
                httpResponse.close();
                callback.onSpeedCheckFailed();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();

            callback.onSpeedCheckFailed();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getDecorHeight(Activity activity) {
        return activity.getWindow().getDecorView().getHeight();
    }

    /**
     * Below Android M, landscape uses the height of the window's visible display frame, portrait
     * the default display's height.
     */
    private static int getUsableHeightLegacy(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getVisibleFrame(activity).height();
        } else {
            return getScreenHeight(activity);
        }
    }

    private static Rect getVisibleFrame(Activity activity) {
        Rect visibleFrame = new Rect();

        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        return visibleFrame;
    }

    /**
     * A null activity yields an empty Rect, so width and height read as 0.
     */
    public static Rect getDisplayRect(Activity activity) {
        Rect size = new Rect();
        if (activity == null) {
            return size;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getRectSize(size);

        return size;
    }

    // Large random payload, generated once, used to measure upload speed.
    private static String getSpeedCheckPayload() {
        // Regenerated only when the stored value is null or empty; one UUID plus 300 more appended
        // gives 301 UUIDs of 36 characters, 10,836 in all.
        if (SdkSettings.speedCheckPayload == null || SdkSettings.speedCheckPayload.isEmpty()) {
            SdkSettings.speedCheckPayload = UUID.randomUUID().toString();

            for (int index = 0; index < 300; index++) {
                SdkSettings.speedCheckPayload = SdkSettings.speedCheckPayload.concat(UUID.randomUUID().toString());
            }
        }

        return SdkSettings.speedCheckPayload;
    }

    public static boolean isDebuggable(Context context) {
        final int flags = context.getApplicationInfo().flags;

        // True when the debuggable bit is set in the application flags.
        return 0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static int getDeviceHeight() {
        return getUsableHeight(CreatorSdk.getCurrentActivity());
    }

    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer follows whichever resource qualifier the
        // device's configuration selects.
        return context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getUsableHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return getDecorHeight(activity);
        }

        return getUsableHeightLegacy(activity);
    }

    public static int getDeviceWidth() {
        return getUsableWidth(CreatorSdk.getCurrentActivity());
    }

    public static int getUsableWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }

        return getDisplayRect(activity).width();
    }

    /**
     * Probes for the optional AUI class by name; a missing class means that module is not in the
     * app.
     */
    public static boolean isLeapAuiInstalled() {
        try {
            Class.forName("is.leap.android.aui.Leap");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

}

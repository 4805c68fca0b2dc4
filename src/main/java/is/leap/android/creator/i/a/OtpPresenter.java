/*
 * Runs the OTP screen's network work on a private HandlerThread: verifyCode POSTs the scanned
 * secret as JSON and hands back parsed QR metadata, while fetchPreview GETs a preview by id. Each
 * call shows loading on the caller's thread, then posts a Runnable whose view callbacks run on the
 * background thread, not the main one. Only the latest Runnable is kept, so cancel can withdraw it
 * while still queued; release ends the thread, after which posted requests no longer run.
 */
package is.leap.android.creator.i.a;

import android.os.Handler;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.networking.PermissionUrl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpPresenter implements OtpPresenterContract {
    private final OtpView view;
    private final OkHttpClient client;
    private final Handler handler;

    /**
     * Overwritten by each call, so after two quick calls cancel can remove only the second.
     */
    private Runnable pendingRequest;

    public OtpPresenter(OtpView view) {
        this.view = view;

        this.client = new OkHttpClient();
        this.handler = AppUtils.createHandler(AppUtils.startHandlerThread("OtpPresenter"));
    }

    @Override
    public void cancel() {
        if (pendingRequest == null) {
            return;
        }

        // removeCallbacks drops the Runnable only if it has not started; one already executing
        // finishes and still reports to the view.
        handler.removeCallbacks(pendingRequest);
        pendingRequest = null;
    }

    /**
     * Quits the background thread once the screen is destroyed; a request already running still
     * completes.
     */
    public void release() {
        handler.getLooper().quitSafely();
    }

    public void verifyCode(final String qrSecret, String authId) {
        // A null or empty id is sent as the literal header value NA rather than omitted.
        final String headerAuthId = (authId != null && !authId.isEmpty()) ? authId : "NA";

        view.showLoading();

        pendingRequest = new Runnable() {
            @Override
            public void run() {
                JSONObject json;

                try {
                    RequestBody body = createSecretBody(qrSecret);

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(PermissionUrl.getBaseUrl() + "alfred/api/v1/device/qr");
                    requestBuilder.addHeader("x-auth-id", headerAuthId);

                    requestBuilder.method("POST", body);
                    Request request = requestBuilder.build();

                    Call call = client.newCall(request);

                    Response httpResponse = call.execute();
                    ResponseBody responseBody = httpResponse.body();

                    int statusCode = httpResponse.code();
                    // Any status from 200 to 399 counts as success and its body must be a JSON
                    // object; text that fails to parse is reported with the generic message below.
                    if (statusCode >= 200 && statusCode < 400) {
                        // string() reads the whole body and closes it.
                        json = new JSONObject(responseBody.string());
                        view.onOtpVerified(QRMetaData.getQRMetaData(json));
                    } else {
                        // The error path closes the response itself, since its body is never read.
                        httpResponse.close();
                        view.showOtpError("Incorrect code or app version");
                        return;
                    }
                } catch (IOException | JSONException e) {
                    view.showOtpError("Something went wrong. Try again");
                    return;
                }
            }
        };

        handler.post(pendingRequest);
    }

    /**
     * Builds a body of the form {"qrSecret": value} with a UTF-8 JSON media type; a failed put is
     * ignored and the object is sent as it stands.
     */
    private RequestBody createSecretBody(String qrSecret) {
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");

        JSONObject json = new JSONObject();
        try {
            json.put("qrSecret", qrSecret);
        } catch (JSONException e) {
        }

        return RequestBody.create(mediaType, json.toString());
    }

    @Override
    public void fetchPreview(final String authId, final String previewId, final String appVersionName) {
        view.showLoading();

        pendingRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(PermissionUrl.getBaseUrl() + "alfred/api/v1/device/preview");
                    requestBuilder.addHeader("x-auth-id", authId);
                    requestBuilder.addHeader("x-app-version-name", appVersionName);
                    requestBuilder.addHeader("x-preview-id", previewId);

                    requestBuilder.method("GET", null);
                    Request request = requestBuilder.build();

                    Call call = client.newCall(request);

                    Response httpResponse = call.execute();
                    ResponseBody responseBody = httpResponse.body();

                    // Only exactly 200 is success here, unlike verifyCode; on any other status the
                    // server's body text, when present, is shown as the error message.
                    if (200 != httpResponse.code()) {
                        String errorString = (null != responseBody) ? responseBody.string() : "Something went wrong. Try again";
                        view.showError(errorString);
                        return;
                    } else {
                        view.showPreview(responseBody.string());
                    }
                } catch (IOException e) {
                    view.showError("Something went wrong. Try again");
                }
            }
        };

        handler.post(pendingRequest);
    }
}

package is.leap.android.creator.i.a;

import android.os.Handler;

import e.b0;
import e.s;
import e.t;
import e.v;
import e.w;
import e.y;
import e.z;

import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.networking.PermissionUrl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each network call on its own background handler thread; view callbacks are made from that
 * thread, not the main thread.
 */
public class OtpPresenter implements OtpPresenterContract {
    private final OtpView view;
    private final t client;
    private final Handler handler;

    private Runnable pendingRequest;

    public OtpPresenter(OtpView view) {
        this.view = view;

        this.client = new t();
        this.handler = AppUtils.createHandler(AppUtils.startHandlerThread("OtpPresenter"));
    }

    /**
     * Removes only a request still queued; one already running completes and still calls back into
     * the view.
     */
    @Override
    public void cancel() {
        if (pendingRequest == null) {
            return;
        }

        handler.removeCallbacks(pendingRequest);
        pendingRequest = null;
    }

    public void verifyCode(final String qrSecret, String authId) {
        // Falls back to "NA" so the header is never sent empty.
        final String headerAuthId = (authId != null && !authId.isEmpty()) ? authId : "NA";

        view.showLoading();

        // A new call replaces the pending reference, so cancel only reaches the latest request.
        pendingRequest = new Runnable() {
            @Override
            public void run() {
                JSONObject json;

                try {
                    y body = createSecretBody(qrSecret);

                    w.a_2 requestBuilder = new w.a_2();
                    requestBuilder.e(PermissionUrl.getBaseUrl() + "alfred/api/v1/device/qr");
                    requestBuilder.a("x-auth-id", headerAuthId);

                    requestBuilder.d("POST", body);
                    w request = requestBuilder.b();

                    v response = (v)client.b(request);

                    z httpResponse = response.b();
                    b0 responseSource = httpResponse.g;

                    int statusCode = httpResponse.c;
                    // Any status from 200 to 399 counts as success, and its body must parse as
                    // JSON; a parse failure is shown as a generic error.
                    if (statusCode >= 200 && statusCode < 400) {
                        json = new JSONObject(responseSource.T());
                        view.onOtpVerified(QRMetaData.getQRMetaData(json));
                    } else {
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
     * A put failure is ignored, which yields an empty JSON object as the body.
     */
    private y createSecretBody(String qrSecret) {
        s mediaType = s.a("application/json; charset=utf-8");

        JSONObject json = new JSONObject();
        try {
            json.put("qrSecret", qrSecret);
        } catch (JSONException e) {
        }

        return y.a(mediaType, json.toString());
    }

    @Override
    public void fetchPreview(final String authId, final String previewId, final String appVersionName) {
        view.showLoading();

        pendingRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    w.a_2 requestBuilder = new w.a_2();
                    requestBuilder.e(PermissionUrl.getBaseUrl() + "alfred/api/v1/device/preview");
                    requestBuilder.a("x-auth-id", authId);
                    requestBuilder.a("x-app-version-name", appVersionName);
                    requestBuilder.a("x-preview-id", previewId);

                    requestBuilder.d("GET", null);
                    w request = requestBuilder.b();

                    v response = (v)client.b(request);

                    z httpResponse = response.b();
                    b0 responseSource = httpResponse.g;

                    // Only exactly 200 counts as success here; on other codes the server's body
                    // text is shown as the error when present.
                    if (200 != httpResponse.c) {
                        String errorString = (null != responseSource) ? responseSource.T() : "Something went wrong. Try again";
                        view.showError(errorString);
                        return;
                    } else {
                        view.showPreview(responseSource.T());
                    }
                } catch (IOException e) {
                    view.showError("Something went wrong. Try again");
                }
            }
        };

        handler.post(pendingRequest);
    }
}

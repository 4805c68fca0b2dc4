/*
 * Fetches a preview by id for the scanner screen on a private HandlerThread, with the same
 * request, status handling and lifecycle as the preview path of the OTP presenter. View callbacks
 * after showLoading run on that background thread, cancel only withdraws a request not yet
 * started, and release ends the thread.
 */
package is.leap.android.creator.i.a;

import android.os.Handler;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.networking.PermissionUrl;

import java.io.IOException;

public class ScannerPresenter implements PreviewPresenter {
    private final ScannerView view;
    private final OkHttpClient client;
    private final Handler handler;

    /**
     * Holds only the most recent Runnable; each fetchPreview call replaces it.
     */
    private Runnable pendingRequest;

    public ScannerPresenter(ScannerView view) {
        this.view = view;

        this.client = new OkHttpClient();
        this.handler = AppUtils.createHandler(AppUtils.startHandlerThread("ScannerPresenter"));
    }

    @Override
    public void cancel() {
        if (pendingRequest == null) {
            return;
        }

        // A request already running is not interrupted and still reports its result.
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

    @Override
    public void fetchPreview(final String authId, final String previewId, final String appVersionName) {
        view.showLoading();

        pendingRequest = new Runnable() {
            @Override
            public void run() {
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(PermissionUrl.getBaseUrl() + "alfred/api/v1/device/preview");
                    // The three values travel as headers on a bodyless GET; the URL carries no
                    // query.
                    requestBuilder.addHeader("x-auth-id", authId);
                    requestBuilder.addHeader("x-app-version-name", appVersionName);
                    requestBuilder.addHeader("x-preview-id", previewId);

                    requestBuilder.method("GET", null);
                    Request request = requestBuilder.build();

                    Call call = client.newCall(request);

                    Response httpResponse = call.execute();
                    ResponseBody responseBody = httpResponse.body();

                    // Any status other than 200, including other 2xx codes, is an error; its body
                    // text, or a generic message when there is no body, goes to showError.
                    if (200 != httpResponse.code()) {
                        String errorString = (null != responseBody) ?  responseBody.string() : "Something went wrong. Try again";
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

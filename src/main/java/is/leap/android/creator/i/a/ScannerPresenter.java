package is.leap.android.creator.i.a;

import android.os.Handler;

import e.b0;
import e.t;
import e.v;
import e.w;
import e.z;

import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.networking.PermissionUrl;

import java.io.IOException;

/**
 * Loads a preview on a dedicated background thread; view methods are called from that thread.
 */
public class ScannerPresenter implements PreviewPresenter {
    private final ScannerView view;
    private final t client;
    private final Handler handler;

    private Runnable pendingRequest;

    public ScannerPresenter(ScannerView view) {
        this.view = view;

        this.client = new t();
        this.handler = AppUtils.createHandler(AppUtils.startHandlerThread("ScannerPresenter"));
    }

    @Override
    public void cancel() {
        if (pendingRequest == null) {
            return;
        }

        handler.removeCallbacks(pendingRequest);
        pendingRequest = null;
    }

    @Override
    public void fetchPreview(final String authId, final String previewId, final String appVersionName) {
        view.showLoading();

        // The field holds only the latest request, so cancel cannot remove earlier posts.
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

                    // Anything but 200 is an error; the response body becomes the message when
                    // there is one.
                    if (200 != httpResponse.c) {
                        String errorString = (null != responseSource) ?  responseSource.T() : "Something went wrong. Try again";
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

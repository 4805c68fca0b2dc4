package is.leap.android.creator.listeners;

import okhttp3.OkHttpClient;

/**
 * Takes the REST client that the speed check and the socket use; the callback gets the measured
 * upload (KB and seconds) or the failure.
 */
public interface SpeedCheckListeners {

    void setRESTClient(OkHttpClient restClient);

    interface SpeedCheckCallback {
        /**
         * kb is the uploaded size and seconds the time the upload took.
         */
        void onSpeedCheckCompleted(float kb, float seconds);

        void onSpeedCheckFailed();
    }
}

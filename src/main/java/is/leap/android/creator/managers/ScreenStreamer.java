/*
 * Streams the current screen over the WebSocketService as a loop on its own HandlerThread. While
 * the activity is resumed it captures every 33 ms; while paused it sends the text
 * APP_IN_BACKGROUND every 1000 ms instead. Each payload is split into 10000-character SCREENSTREAM
 * messages tagged with the last known screen size, and a payload equal to the last one sent is
 * skipped. startStreaming creates the thread and starts the loop, stop halts it, and the pause and
 * resume callbacks switch between the two modes.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.j.ActivityFilter;
import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.networking.WebSocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStreamer {

    private static final String LOG_TAG = "jiny_" + ScreenStreamer.class.getCanonicalName() + ":";

    private HandlerThread handlerThread;
    private boolean streaming = false;

    private Handler handler;
    private Runnable lowQualityRunnable;
    private Runnable streamRunnable; // sending data packets

    private boolean stopped = false;
    private String sessionId;
    /**
     * The last payload handed to the send runnable; new payloads are compared with it by equals to
     * skip unchanged frames.
     */
    private String lastSentScreen;
    private boolean activityResumed = true;
    /**
     * These stay -1 until the first capture while resumed, and keep the last captured size while
     * in background.
     */
    private int screenHeight = -1;
    private int screenWidth = -1;

    private final WebSocketService webSocketService;

    public ScreenStreamer(WebSocketService webSocketService) {
        this.webSocketService = webSocketService;
    }

    public static String getTag() {
        return LOG_TAG;
    }

    private void sendStreamFrames(final String data, final int screenHeight, final int screenWidth) {
        // send only if frame data is different from what was previously sent
        if (data != null && data.length() > 0) {
            // Only a change from lastSentScreen goes out; null or empty data is dropped by the
            // check above.
            if (data.equals(lastSentScreen)) return;

            streamRunnable = new Runnable() {
                @Override
                public void run() {
                    // This is set on the handler thread just before sending; sendStreamFrames is
                    // itself only called from that thread, so the comparison and this write do not
                    // interleave.
                    lastSentScreen = data;
                    int start = 0;
                    int length = data.length();
                    final int partSize = 10000;

                    // Example: 25000 characters go as 0-10000 and 10000-20000 with end false, then
                    // 20000-25000 below with end true; exactly 10000 characters skip the loop and
                    // go as one final frame.
                    for (; start + partSize < length; start = start + partSize) {
                        String frame = data.substring(start, start + partSize);
                        JSONObject message = new JSONObject();
                        try {
                            message.put("dataPacket", frame);
                            JSONObject screenDimensions = new JSONObject();
                            screenDimensions.put("screenHeight", screenHeight);
                            screenDimensions.put("screenWidth", screenWidth);
                            message.put("screenDimensions", screenDimensions);
                            message.put("commandType", "SCREENSTREAM");
                            message.put("end", "false");
                            webSocketService.send(sessionId, "message", message);
                        } catch (JSONException e) {
                            SdkLog.logMessage(getTag() + "sendMessage() : JSONException : " + e.getMessage());
                            // A failed put marks the streamer as not streaming, which isStreaming
                            // then reports, while the remaining parts are still attempted.
                            setStreaming(false);
                        }
                    }

                    // the last frame as it might have length != partSize
                    String lastFrame = data.substring(start);
                    JSONObject message = new JSONObject();
                    try {
                        message.put("dataPacket", lastFrame);
                        JSONObject screenDimensions = new JSONObject();
                        screenDimensions.put("screenHeight", screenHeight);
                        screenDimensions.put("screenWidth", screenWidth);
                        message.put("screenDimensions", screenDimensions);
                        message.put("commandType", "SCREENSTREAM");
                        message.put("end", "true");
                        webSocketService.send(sessionId, "message", message);
                    } catch (JSONException e) {
                        SdkLog.logMessage(getTag() + "sendMessage() : JSONException : " + e.getMessage());
                        setStreaming(false);
                    }
                }
            };

            // The send is posted, not run inline, so it runs after the current loop tick on the
            // same thread; nothing is posted once the thread has quit.
            boolean looping = handlerThread.isAlive();
            if (looping) {
                handler.post(streamRunnable);
            }

        }
    }

    private void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming;
    }

    private String getBackgroundMessage() {
        return "APP_IN_BACKGROUND";
    }

    private void clearLastSentScreen() {
        lastSentScreen = "";
    }

    private void startLowQualityStreaming() {
        SdkLog.log(LOG_TAG + "sendLowQualityStreaming()");
        lowQualityRunnable = new Runnable() {
            @Override
            public void run() {
                String encodedImage;

                if (activityResumed) {
                    Activity activity = CreatorSdk.getCurrentActivity();
                    screenHeight = AppUtils.getUsableHeight(activity);
                    screenWidth = AppUtils.getUsableWidth(activity);
                    encodedImage = ActivityFilter.captureScreen(activity, 7, true);
                } else {
                    // Clearing on every background tick makes APP_IN_BACKGROUND differ from
                    // lastSentScreen each second, so it is resent each time, and the first frame
                    // after resume is always sent.
                    clearLastSentScreen();
                    encodedImage = getBackgroundMessage();
                }

                sendStreamFrames(encodedImage, screenHeight, screenWidth);

                boolean looping = handlerThread.isAlive();
                if (!looping) return;

                // 33 ms gives about 30 captures a second while resumed.
                int intervalMs = activityResumed ? 33 : 1000; // slowdown if app in background
                // stopped is read here so that a stop() during this tick ends the loop even though
                // removeCallbacks found nothing queued.
                boolean repeat =
                        handlerThread.isAlive()
                                && !stopped;
                if (repeat) {
                    handler.postDelayed(lowQualityRunnable, intervalMs); // loops next call
                }
            }
        };

        boolean init = handlerThread.isAlive() && !stopped;
        if (init) {
            handler.post(lowQualityRunnable); // loop init
        }
    }

    public void startStreaming(String sessionId) {
        SdkLog.log(LOG_TAG + "start()");
        this.sessionId = sessionId;
        this.stopped = false;
        // The thread and handler must exist before startLowQualityStreaming, which checks
        // handlerThread.isAlive and posts to handler.
        handlerThread = AppUtils.startHandlerThread(LOG_TAG);
        handler = AppUtils.createHandler(handlerThread);
        // Emptying lastSentScreen lets the first capture of a new stream go out even if it matches
        // the last frame of an earlier stream.
        clearLastSentScreen();
        startLowQualityStreaming();
        setStreaming(true);
    }

    public void onActivityPaused() {
        activityResumed = false;
        SdkLog.log(LOG_TAG + "onActivityPaused()");
    }

    public void onActivityResumed() {
        activityResumed = true;
        SdkLog.log(LOG_TAG + "onActivityResumed()");
    }

    /**
     * removeCallbacks drops queued loop and send runnables; quitSafely still lets messages already
     * due run before the thread exits.
     */
    public void stop() {
        stopped = true;
        setStreaming(false);
        if (lowQualityRunnable != null) {
            handler.removeCallbacks(lowQualityRunnable);
        }
        if (streamRunnable != null) {
            handler.removeCallbacks(streamRunnable);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

}

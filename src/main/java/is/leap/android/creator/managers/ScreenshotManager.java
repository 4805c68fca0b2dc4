/*
 * Takes one screenshot for a session and uploads it together with the view hierarchy. start
 * captures the image at quality 100 on the calling thread, then a runnable on a fresh
 * HandlerThread captures the hierarchy, merges both into one JSON object and runs an upload speed
 * check. From the measured speed it estimates whether the payload fits a 55-second budget; if not,
 * it recaptures the image at a lower quality, never below 20. uploadChunks then sends the payload
 * as indexed SCREENSHOT messages through the shared WebSocketService.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import okhttp3.OkHttpClient;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.j.ActivityFilter;
import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.utils.ViewUtils;
import is.leap.android.creator.listeners.SpeedCheckListeners;
import is.leap.android.creator.model.a.ScreenSnapshot;
import is.leap.android.creator.networking.PermissionUrl;
import is.leap.android.creator.networking.WebSocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotManager extends PermissionUrl implements SpeedCheckListeners {

    private static final String LOG_TAG =
            "jiny_" + ScreenshotManager.class.getCanonicalName() + ":";

    /**
     * Set through setRESTClient and read only when the speed check runs.
     */
    private OkHttpClient restClient;
    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable captureRunnable;
    /**
     * cancelled keeps scheduleCapture from posting after stop; stopped is what isStopped reports
     * and starts true, so a manager that never ran counts as stopped.
     */
    private boolean cancelled = false;
    private boolean stopped = true;
    public String sessionId;
    private WebSocketService webSocketService;

    public ScreenshotManager(SessionController controller, WebSocketService webSocketService) {
        this.webSocketService = webSocketService;
    }

    /**
     * Reads the current activity at call time, so a recapture from the speed-check callback may
     * show a different screen than the first capture.
     */
    private String getEncodedImage(int imageQuality) {
        Activity activity = CreatorSdk.getCurrentActivity();
        return ActivityFilter.captureScreen(activity, imageQuality, false);
    }

    public static String getTag() {
        return LOG_TAG;
    }

    /**
     * Sends the payload in 10000-character chunks. Every tenth chunk waits 200 ms, and so does the
     * final one. For example, 25000 chars go as chunks 1 and 2 with end "false", then chunk 3 with
     * the last 5000 and end "true". The total is length / 10000 rounded up, here 3. Empty or null
     * input sends nothing.
     */
    private void uploadChunks(String screenshot, int screenHeight, int screenWidth) {
        if ((screenshot != null) && screenshot.length() > 0) {
            int max = screenshot.length();
            int offset = 0; // start offset of the next chunk
            // count is the 1-based index of the next chunk; when every put succeeds the final
            // chunk's index equals total, e.g. 10001 characters give indexes 1 and 2 with total 2.
            int count = 1;
            int chunkSize = 10000;
            while (chunkSize + offset < max) {
                // Before chunks 10, 20 and so on the thread sleeps 200 ms; this blocks whichever
                // thread called uploadChunks.
                if (count % 10 == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                String chunk = screenshot.substring(offset, offset + chunkSize);
                JSONObject message = new JSONObject();
                try {
                    message.put("dataPacket", chunk);
                    JSONObject screenDimensions = new JSONObject();
                    screenDimensions.put("screenHeight", screenHeight);
                    screenDimensions.put("screenWidth", screenWidth);
                    message.put("screenDimensions", screenDimensions);
                    message.put("index", count);
                    message.put("total", (screenshot.length() + 9999) / 10000);
                    message.put("commandType", "SCREENSHOT");
                    message.put("end", "false");
                    webSocketService.send(sessionId, "message", message);
                    SdkLog.log(LOG_TAG + "Count :" + count + " Queue Size : " + webSocketService.queueSize());
                    count++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                offset += chunkSize;

            }
            String chunk = (offset < screenshot.length()) ? screenshot.substring(offset) : "";
            JSONObject message = new JSONObject();
            try {
                // The final chunk is also preceded by a 200 ms sleep; if that sleep is
                // interrupted, the catch is reached before the send and the final chunk is not
                // sent.
                Thread.sleep(200);
                message.put("dataPacket", chunk);
                JSONObject screenDimensions = new JSONObject();
                screenDimensions.put("screenHeight", screenHeight);
                screenDimensions.put("screenWidth", screenWidth);
                message.put("screenDimensions", screenDimensions);
                message.put("index", count);
                message.put("total", (screenshot.length() + 9999) / 10000);
                message.put("commandType", "SCREENSHOT");
                message.put("end", "true");
                webSocketService.send(sessionId, "message", message);
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * encodedImage is the quality-100 capture taken in start; the hierarchy, usable height and
     * width are read later on the handler thread, so they reflect the screen at that moment.
     */
    private void scheduleCapture(String encodedImage) {
        captureRunnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = CreatorSdk.getCurrentActivity();
                View decorView = ViewUtils.getRootView(activity);
                int height = AppUtils.getUsableHeight(activity);
                int width = AppUtils.getUsableWidth(activity);
                ActivityFilter.captureHierarchy(decorView, new MasterManager.HierarchyCallback() {
                    @Override
                    public void onCaptured(ScreenSnapshot snapshot) {
                        String json = snapshot.toJson().toString();
                        final JSONObject screenShotObject = new JSONObject();

                        SdkLog.log(getTag() + json);

                        try {
                            screenShotObject.put("image", encodedImage);
                            screenShotObject.put("hierarchy", snapshot.toJson());
                            // The merged JSON length in characters divided by 1024, used as the
                            // payload size estimate.
                            float kbSize = screenShotObject.toString().length() / 1024F;
                            SdkLog.log("Uploading Complete payload size: " + kbSize);
                            // The speed check is posted back onto this manager's handler thread
                            // rather than run inside the hierarchy callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.runSpeedCheck(
                                            restClient,
                                            getBaseUrl(),
                                            new SpeedCheckListeners.SpeedCheckCallback() {
                                                @Override
                                                public void onSpeedCheckCompleted(float uploadedKb, float timeElapsed) {
                                                    // Worked example: uploadedKb 100 over timeElapsed 2
                                                    // gives 50; a kbSize of 6000 then needs ceil(6000 /
                                                    // 50) = 120.
                                                    float speedInKbSec = uploadedKb / timeElapsed;
                                                    SdkLog.log("Uploading Internet Speed: " + speedInKbSec);
                                                    double timeInSecondsRequired = Math.ceil(kbSize / speedInKbSec);

                                                    // The budget is 55 less the time the speed check
                                                    // itself took; with timeElapsed 2 that leaves 53.
                                                    float remainingTime = 55F - timeElapsed;
                                                    if (timeInSecondsRequired > remainingTime) {
                                                        // Quality scales with the share of the needed time
                                                        // that remains: 53 * 100 / 120 = 44.16, truncated to
                                                        // 44; a need of 600 gives 8, raised to 20.
                                                        int newQuality = (int) (remainingTime * 100 / timeInSecondsRequired);
                                                        if (newQuality < 20) {
                                                            newQuality = 20;
                                                        }
                                                        SdkLog.log("Uploading Image Quality; " + newQuality);
                                                        String imageString = getEncodedImage(newQuality);
                                                        try {
                                                            // Only the image is replaced; the hierarchy captured
                                                            // earlier is kept, and the new image is taken at
                                                            // upload time, not when start was called.
                                                            screenShotObject.put("image", imageString);
                                                            uploadChunks(screenShotObject.toString(), height, width);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        SdkLog.log("Uploading image Quality: 100");
                                                        uploadChunks(screenShotObject.toString(), height, width);
                                                    }
                                                }

                                                @Override
                                                public void onSpeedCheckFailed() {
                                                    // If the speed check fails, the quality-100 payload
                                                    // is sent unchanged.
                                                    SdkLog.log("API Failed - Uploading image Quality: 100");
                                                    uploadChunks(screenShotObject.toString(), height, width);
                                                }
                                            }
                                    );
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // cancelled stops a capture from being queued if stop ran first, and a thread that has
        // already quit is not posted to.
        boolean looping = handlerThread.isAlive() && !cancelled;
        if (looping) {
            handler.post(captureRunnable); // start screenshot capturing
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Captures the full-quality image on the calling thread, then schedules the hierarchy capture
     * on a new HandlerThread; the one an earlier call started is quit first.
     */
    public void start(String sessionId) {
        this.stopped = false;
        this.sessionId = sessionId;
        // cancelled is reset before scheduleCapture so that the new capture is allowed to post.
        cancelled = false;
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = AppUtils.startHandlerThread(LOG_TAG);
        handler = AppUtils.createHandler(handlerThread);
        String encodedImage = getEncodedImage(100);
        scheduleCapture(encodedImage);
    }

    public void stop() {
        // removeCallbacks only drops a captureRunnable still queued; quitSafely lets already-due
        // messages run before the thread exits.
        stopped = true;
        cancelled = true;
        if (captureRunnable != null)
            handler.removeCallbacks(captureRunnable);
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    @Override
    public void setRESTClient(OkHttpClient restClient) {
        this.restClient = restClient;
    }

}

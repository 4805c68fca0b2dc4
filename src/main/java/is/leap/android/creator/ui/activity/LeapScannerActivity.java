/*
 * Runs a full-screen camera scanner that reads QR codes and acts on each one as sample-app
 * settings, a pairing session or a project preview. The camera starts once the preview surface
 * exists and permission is held. It stops on pause, on surface loss and before each outcome is
 * shown. QrCodeProcessor gets this activity as its result handler, and onQrDetected checks the
 * network and the code type. It then broadcasts sample-app settings, gives a room to the
 * PairingManager to validate, or asks the ScannerPresenter to fetch a preview. Their answers come
 * back through the callbacks here, which switch between the scanner, progress, rescan and
 * reopen-camera layouts or finish the activity.
 */
package is.leap.android.creator.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.R;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.network.NetworkMonitorFactory;
import is.leap.android.creator.g.d.NetworkMonitor;
import is.leap.android.creator.h.QrCodeProcessor;
import is.leap.android.creator.h.QrResultHandler;
import is.leap.android.creator.i.a.ScannerPresenter;
import is.leap.android.creator.i.a.ScannerView;
import is.leap.android.creator.i.b.PairingManager;
import is.leap.android.creator.i.b.RoomValidator;
import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.j.AuiBroadcastSender;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;

import java.io.IOException;

public class LeapScannerActivity extends Activity implements QrResultHandler, SurfaceHolder.Callback,
        ScannerView, PairingManager.PairingListener, NetworkMonitor.NetworkStateListener {
    /**
     * Null until startCamera builds it and again after releaseCameraSource; startCamera uses null
     * to decide whether to attach a new frame processor and rebuild.
     */
    private CameraSource cameraSource;
    /**
     * Built once in onCreate for the QR format only; stopCamera releases it, and startCamera gives
     * it a new processor before each camera rebuild.
     */
    private BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    private ScannerPresenter scannerPresenter;
    private PairingManager pairingManager;
    private NetworkMonitor networkMonitor;
    /**
     * These views form the screen states: scanning, camera refused (reopen), rescan with
     * errorText, and progress, toggled by the show and hide helpers below.
     */
    private View scannerLayout;
    private View reopenCameraLayout;
    private View closeButton;
    private View progressView;
    private View rescanLayout;
    private TextView errorText;

    /**
     * Guards against handling a second QR code while one is being acted on. It is cleared again by
     * showError and onInvalidQr so that a rescan can accept a new code.
     */
    private boolean qrDetected = false;

    /**
     * The requested preview size is the usable screen area in width then height order, and the
     * built camera feeds its frames to barcodeDetector.
     */
    private void initCameraSource() {
        if (cameraSource != null) {
            return;
        }

        int height = AppUtils.getUsableHeight(LeapScannerActivity.this);
        int width = AppUtils.getUsableWidth(LeapScannerActivity.this);
        // Assigned last, so cameraSource stays null if the builder throws.
        this.cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(width, height)
                .setAutoFocusEnabled(true)
                .build();
    }
    
    private void releaseCameraSource() {
        if (this.cameraSource != null) {
            this.cameraSource.release();

            // Clearing the field makes the next startCamera build a new source instead of starting
            // the released one.
            this.cameraSource = null;
        }

    }

    private void requestCameraPermission() {
        String[] permissions = {"android.permission.CAMERA"};
        // Request code 201 must match the check in onRequestPermissionsResult, which starts the
        // camera when the permission is granted.
        ActivityCompat.requestPermissions(this, permissions, 201);
    }

    private void attachFrameProcessor() {
        // Each call replaces the detector's processor with a new QrCodeProcessor that reports to
        // this activity.
        this.barcodeDetector.setProcessor(new QrCodeProcessor(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.leap_activity_scanner);
        // Registered here and unregistered in onDestroy; checkInternet reads its state for each
        // scanned code.
        this.networkMonitor = NetworkMonitorFactory.createNetworkMonitor(this.getApplicationContext());
        this.networkMonitor.register(this);
        this.readIntentExtras();
        this.setupLinkViews();
        this.scannerLayout = this.findViewById(R.id.scanner_layout);
        this.reopenCameraLayout = this.findViewById(R.id.reopen_camera_layout);
        this.surfaceView = this.findViewById(R.id.surfaceView);
        this.progressView = this.findViewById(R.id.progress_view);
        this.rescanLayout = this.findViewById(R.id.rescan_layout);
        this.errorText = this.findViewById(R.id.qr_code_error);
        this.closeButton = this.findViewById(R.id.btn_close_scan);
        this.setupCloseButton();
        this.closeButton.setOnClickListener(this.clickListener);
        this.findViewById(R.id.open_camera).setOnClickListener(this.clickListener);
        this.findViewById(R.id.btn_scan_again).setOnClickListener(this.clickListener);
        this.findViewById(R.id.learn_more_project_preview).setOnClickListener(this.clickListener);
        this.findViewById(R.id.learn_more_preview_project_one_line).setOnClickListener(this.clickListener);
        this.findViewById(R.id.learn_more_connect_sample_app).setOnClickListener(this.clickListener);
        this.findViewById(R.id.frame_open_otp).setOnClickListener(this.clickListener);
        // The presenter and the room validator both get this activity, so their results arrive
        // through the ScannerView and PairingListener callbacks below.
        this.scannerPresenter = new ScannerPresenter(this);
        this.barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        this.pairingManager = new RoomValidator(this);
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        // Each extra fills its SdkSettings field only when the field is still null or empty, so a
        // value already set is never overwritten. The click handler opens the preview and
        // sample-app doc links; the QR help link is what the code screen opens.
        if (intent.hasExtra("previewDeviceDocLink") && (SdkSettings.previewDocLink == null || SdkSettings.previewDocLink.isEmpty())) {
            SdkSettings.previewDocLink = intent.getStringExtra("previewDeviceDocLink");
        }

        if (intent.hasExtra("connectSampleAppDocLink") && (SdkSettings.sampleAppDocLink == null || SdkSettings.sampleAppDocLink.isEmpty())) {
            SdkSettings.sampleAppDocLink = intent.getStringExtra("connectSampleAppDocLink");
        }

        if (intent.hasExtra("generateQrHelp") && (SdkSettings.generateQrDocLink == null || SdkSettings.generateQrDocLink.isEmpty())) {
            SdkSettings.generateQrDocLink = intent.getStringExtra("generateQrHelp");
        }

    }

    private void setupCloseButton() {
        this.closeButton.setVisibility(View.VISIBLE);
        // In the sample app the close button stays hidden while CreatorSdk has no API key;
        // showCloseButton can reveal it again after an error.
        if (SdkSettings.isSampleApp() && CreatorSdk.apiKey == null) {
            this.closeButton.setVisibility(View.GONE);
        }

    }

    private void setupLinkViews() {
        View sampleAppLink = this.findViewById(R.id.txt_connect_sample_app_wrapper);
        View usersProjectMultiLine = this.findViewById(R.id.txt_preview_project_multi_line_wrapper);
        View usersProjectSingleLine = this.findViewById(R.id.txt_preview_project_one_line_wrapper);
        // Sample-app mode shows the sample-app link and the single-line preview text; otherwise
        // only the multi-line preview text is shown.
        if (SdkSettings.isSampleApp()) {
            sampleAppLink.setVisibility(View.VISIBLE);
            usersProjectSingleLine.setVisibility(View.VISIBLE);
            usersProjectMultiLine.setVisibility(View.GONE);
        } else {
            sampleAppLink.setVisibility(View.GONE);
            usersProjectSingleLine.setVisibility(View.GONE);
            usersProjectMultiLine.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The surface callback is dropped before stopping, so no surface event restarts the camera
        // while paused; onResume adds it back, and surfaceCreated then restarts scanning.
        this.surfaceView.getHolder().removeCallback(this);
        this.stopCamera();
        this.scannerPresenter.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter and validator and unregisters the monitor, matching their
        // creation in onCreate.
        scannerPresenter.release();
        pairingManager.release();
        networkMonitor.unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to the running activity restarts scanning directly instead of waiting for a
        // surface event.
        if (this.hasCameraPermission()) {
            this.startCamera();
        } else {
            this.requestCameraPermission();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (201 == requestCode) {
            // An empty result array, a denial in the first slot or a failed recheck all count as
            // refusal and switch to the reopen-camera layout, whose open_camera button asks again.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                this.showReopenLayout();
                this.hideScannerLayout();
                return;
            }

            this.startCamera();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starting here, not in onResume, means the camera opens only once the surface exists to
        // draw on.
        if (this.hasCameraPermission()) {
            this.startCamera();
        } else {
            this.requestCameraPermission();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.stopCamera();
    }

    /**
     * Resets the layouts to the scanning state, then builds the camera if it was released and
     * starts it on the preview surface.
     */
    @SuppressLint({"MissingPermission"})
    private void startCamera() {
        this.showScannerLayout();
        this.hideRescanLayout();
        this.hideReopenLayout();
        if (this.cameraSource == null) {
            this.attachFrameProcessor();
            this.initCameraSource();
        }

        try {
            this.cameraSource.start(this.surfaceView.getHolder());
        } catch (IOException exception) {
            SdkLog.log(exception.getMessage());
            stopCamera();
            errorText.setText("Camera could not be started");
            showRescanLayout();
        }

    }

    /**
     * The camera part tolerates repeated calls, since releaseCameraSource skips a null source;
     * several paths here call this more than once in a row.
     */
    private void stopCamera() {
        this.releaseCameraSource();
        this.releaseBarcodeDetector();
    }

    private void releaseBarcodeDetector() {
        this.barcodeDetector.release();
    }

    @Override
    public void onQrProcessing() {
        // View changes are posted with runOnUiThread so they run on the main thread whichever
        // thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
    }

    @Override
    public void onQrDetected(final QRMetaData qrMetaData) {
        // Order of checks: a code already in flight is ignored. Offline shows the internet error.
        // In the sample app, a SAMPLE_APP code is applied and the screen closes, and any other
        // code is refused while CreatorSdk.apiKey is null. After that, a PAIRING code goes to room
        // validation and any other type to a preview fetch.
        if (this.qrDetected) {
            SdkLog.log("Valid QR already detected. returning");
        } else if (!this.checkInternet()) {
            if (SdkSettings.isSampleApp()) {
                if ("SAMPLE_APP".equals(qrMetaData.type)) {
                    // Set before posting, so a second detection that arrives before the runnable
                    // runs is ignored.
                    this.qrDetected = true;
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LeapScannerActivity.this.stopCamera();
                            AuiBroadcastSender.sendSampleAppConfig(qrMetaData.apiKey, qrMetaData.webUrl);
                            finish();
                        }
                    });
                    return;
                }

                // Only sample app QR codes are accepted until the sample app is connected
                if (CreatorSdk.apiKey == null) {
                    // onInvalidQr posts its generic message first, and the runnable below is
                    // posted after it and overwrites the text with the reason. For example, a
                    // PAIRING code scanned here reads "Invalid QR Code! Connect to Sample App
                    // before streaming".
                    this.onInvalidQr();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String error = "Invalid QR Code!";
                            if ("PAIRING".equals(qrMetaData.type)) {
                                error = error + " Connect to Sample App before streaming";
                            } else {
                                error = error + " Connect to Sample App before preview";
                            }

                            errorText.setText(error);
                        }
                    });
                    return;
                }
            }

            // Reached only when online, either outside the sample app or once the sample app has
            // an API key.
            boolean isPairing = "PAIRING".equals(qrMetaData.type);
            // Set before both branches; onInvalidQr and showError clear it again, while
            // onRoomValid and showPreview finish the activity.
            this.qrDetected = true;
            if (isPairing) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopCamera();
                        AuiBroadcastSender.stopPreviewBroadcast();
                    }
                });
                SdkLog.log("qrMetaData " + qrMetaData.toString());
                // A pairing code without a room id is shown as invalid, with the rescan option.
                if (qrMetaData.roomId != null && !qrMetaData.roomId.isEmpty()) {
                    // The validator was given this activity as its listener; onValidationStarted,
                    // onRoomValid and onRoomInvalid below handle its outcome.
                    pairingManager.setRoom(qrMetaData.roomId, qrMetaData.projectName);
                    pairingManager.validate();
                } else {
                    onInvalidQr();
                }
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopCamera();
                        // The project name is kept for showPreview, which
                        // shows in the notification.
                        SdkSettings.scannedProjectName = qrMetaData.projectName;
                        // The presenter was given this activity as its view; showLoading,
                        // showPreview and showError below are the screens it can drive.
                        scannerPresenter.fetchPreview(AppUtils.getAuthId(), qrMetaData.id, SdkSettings.versionName);
                    }
                });
            }
        }

    }

    @Override
    public void showError(String error) {
        // Cleared before posting so the next scan is accepted; the displayed message is fixed,
        // whatever error string is passed in.
        this.qrDetected = false;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopCamera();
                showScannerLayout();
                hideProgress();
                showCloseButton();
                errorText.setText("Invalid app or version");
                showRescanLayout();
            }
        });
    }

    @Override
    public void showPreview(final String previewUrl) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creator mode is disabled, and any running preview and service are stopped before
                // the service restarts with the preview notification, titled with the project name
                // saved in onQrDetected.
                LeapCreator.disable();
                AuiBroadcastSender.stopPreviewBroadcast();
                LeapCreatorService.stop();
                LeapCreatorService.start("\u2705 Previewing...", SdkSettings.scannedProjectName, "End Preview");
                // Starting the preview is delayed by 500 ms on a separate handler thread, which then
                // quits. This lets the service stop and this activity finish first.
                final HandlerThread thread = AppUtils.startHandlerThread("ScannerFetchConfig");
                AppUtils.createHandler(thread).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AuiBroadcastSender.startPreviewBroadcast(previewUrl);
                        thread.quitSafely();
                    }
                }, 500L);
                // Runs at once, ahead of the delayed broadcast posted above.
                finish();
            }
        });
    }

    @Override
    public void onValidationStarted() {
        onQrProcessing();
    }

    @Override
    public void onRoomValid(String roomId, String roomName) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
        // Unlike the progress update, the session start, notification and finish run on whichever
        // thread delivers this callback.
        CreatorSdk.getInstance().startSession(roomId);
        LeapCreatorService.start("\ud83d\udfe2 Connected", roomName, "Disconnect");
        pairingManager.release();
        finish();
    }

    @Override
    public void showLoading() {
        // Replaces the scanner with the progress state and hides the close button, which showError
        // shows again.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                hideCloseButton();
                hideReopenLayout();
                hideScannerLayout();
            }
        });
    }

    @Override
    public void onInvalidQr() {
        // Clearing the flag lets the next detected code through once Scan again restarts the
        // camera.
        this.qrDetected = false;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopCamera();
                hideReopenLayout();
                errorText.setText("Invalid QR Code!");
                showRescanLayout();
            }
        });
    }

    @Override
    public void onRoomInvalid() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
        // onInvalidQr does the rest: it clears qrDetected, stops the camera and shows the rescan
        // layout.
        this.onInvalidQr();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
    }

    // Returns true when offline, after showing the offline error.
    private boolean checkInternet() {
        if (!networkMonitor.isConnected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopCamera();
                    hideReopenLayout();
                    errorText.setText(R.string.leap_internet_not_connected);
                    showRescanLayout();
                }
            });
            return true;
        }

        return false;
    }

    private void showScannerLayout() {
        AppUtils.setVisibility(this.scannerLayout, View.VISIBLE);
    }

    private void hideScannerLayout() {
        AppUtils.setVisibility(this.scannerLayout, View.GONE);
    }

    private void showCloseButton() {
        AppUtils.setVisibility(this.closeButton, View.VISIBLE);
    }

    private void hideCloseButton() {
        AppUtils.setVisibility(this.closeButton, View.GONE);
    }

    private void showProgress() {
        AppUtils.setVisibility(this.progressView, View.VISIBLE);
    }

    private void hideProgress() {
        AppUtils.setVisibility(this.progressView, View.GONE);
    }

    private void showReopenLayout() {
        AppUtils.setVisibility(this.reopenCameraLayout, View.VISIBLE);
    }

    private void hideReopenLayout() {
        AppUtils.setVisibility(this.reopenCameraLayout, View.GONE);
    }

    private void showRescanLayout() {
        AppUtils.setVisibility(this.rescanLayout, View.VISIBLE);
    }

    private void hideRescanLayout() {
        AppUtils.setVisibility(this.rescanLayout, View.GONE);
    }

    /**
     * Checked before each camera start to choose between starting the camera and asking for the
     * permission.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Routes by id: close finishes; the OTP frame opens LeapOtpActivity and then finishes;
     * open_camera asks for permission; scan again restarts the camera. The two preview links open
     * previewDocLink and the sample-app link opens sampleAppDocLink.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.btn_close_scan) {
                if (v.getId() != R.id.frame_open_otp) {
                    if (v.getId() == R.id.open_camera) {
                        requestCameraPermission();
                        return;
                    }

                    if (v.getId() == R.id.btn_scan_again) {
                        startCamera();
                        return;
                    }

                    // Documentation links open without closing the scanner
                    if (v.getId() != R.id.learn_more_project_preview && v.getId() != R.id.learn_more_preview_project_one_line) {
                        if (v.getId() == R.id.learn_more_connect_sample_app) {
                            AppUtils.openUrl(LeapScannerActivity.this, SdkSettings.sampleAppDocLink);
                        }

                        return;
                    }

                    AppUtils.openUrl(LeapScannerActivity.this, SdkSettings.previewDocLink);
                    return;
                } else {
                    Intent otpIntent = new Intent(getApplicationContext(), LeapOtpActivity.class);
                    startActivity(otpIntent);
                }
            }

            // Reached only for the close button and, after the OTP screen is started, for the OTP
            // frame; every other id has returned above.
            finish();
        }
    };
}

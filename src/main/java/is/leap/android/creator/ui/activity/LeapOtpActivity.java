/*
 * Screen where the user types a pairing or preview code instead of scanning a QR code.
 * onSubmitClick checks the input and connectivity, then OtpPresenter verifies the code and reports
 * back through the OtpView callbacks. onOtpVerified then takes one of three paths: it sends the
 * sample app configuration, starts room pairing through RoomValidator (answered by onRoomValid or
 * onRoomInvalid), or fetches a preview that arrives in showPreview. The paths that succeed post a
 * LeapCreatorService notification and finish the activity. A network monitor cancels pending
 * requests when the connection drops, and onDestroy releases the presenters and the monitor.
 */
package is.leap.android.creator.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.LeapCreator;
import is.leap.android.creator.R;
import is.leap.android.creator.SdkLog;
import is.leap.android.creator.SdkSettings;
import is.leap.android.creator.network.NetworkMonitorFactory;
import is.leap.android.creator.g.d.NetworkMonitor;
import is.leap.android.creator.i.a.OtpPresenter;
import is.leap.android.creator.i.a.OtpView;
import is.leap.android.creator.i.b.PairingManager;
import is.leap.android.creator.i.b.RoomValidator;
import is.leap.android.creator.j.AppUtils;
import is.leap.android.creator.j.AuiBroadcastSender;
import is.leap.android.creator.model.QRMetaData;
import is.leap.android.creator.service.LeapCreatorService;

public class LeapOtpActivity extends Activity implements OtpView, PairingManager.PairingListener, NetworkMonitor.NetworkStateListener {
    private OtpPresenter otpPresenter;
    private PairingManager pairingPresenter;
    private EditText otpInput;
    private LinearLayout errorView;
    private TextView errorText;
    private FrameLayout progressView;
    private View closeButton;
    private NetworkMonitor networkMonitor;

    private void initCloseButton() {
        showCloseButton();
        // Without a sample app connection the close button is hidden in sample app mode
        if (SdkSettings.isSampleApp() && CreatorSdk.apiKey == null) {
            hideCloseButton();
        }
    }

    /**
     * For a SAMPLE_APP code, this hands the API key and web URL to the broadcast sender and closes
     * the screen without pairing or preview.
     */
    private void openSampleApp(final QRMetaData qrMetaData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                AuiBroadcastSender.sendSampleAppConfig(qrMetaData.apiKey, qrMetaData.webUrl);
                finish();
            }
        });
    }

    /**
     * Stops any running preview first and then asks the validator to check the room. The stop is
     * posted to the UI thread, while the validation starts on the calling thread.
     */
    private void startPairing(QRMetaData qrMetaData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuiBroadcastSender.stopPreviewBroadcast();
            }
        });
        SdkLog.log("qrMetaData " + qrMetaData.toString());
        // A pairing QR with a null or empty room id stops the preview and is shown as an invalid
        // room.
        if (qrMetaData.roomId != null && !qrMetaData.roomId.isEmpty()) {
            pairingPresenter.setRoom(qrMetaData.roomId, qrMetaData.projectName);
            pairingPresenter.validate();
        } else {
            onRoomInvalid();
        }
    }

    /**
     * Reached only in sample-app mode with no API key set, for a code that is not a sample app
     * code. The wording depends on whether the code was meant for pairing or for preview.
     */
    private void showInvalidQrError(QRMetaData qrMetaData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message;
                if ("PAIRING".equals(qrMetaData.type)) {
                    message = "Invalid QR Code!" + " Connect to Sample App before streaming";
                } else {
                    message = "Invalid QR Code!" + " Connect to Sample App before preview";
                }
                hideProgress();
                displayError(message);
            }
        });
    }

    /**
     * This helper, like the hide and show helpers below, posts its view change to the UI thread,
     * so presenter and listener callbacks can call it from any thread.
     */
    private void displayError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setVisibility(View.VISIBLE);
                // Null or empty messages, as from onRoomInvalid, fall back to the generic OTP error
                // string.
                if (message != null && !message.isEmpty()) {
                    errorText.setText(message);
                } else {
                    errorText.setText(R.string.leap_otp_error);
                }
            }
        });
    }

    private void hideCloseButton() {
        AppUtils.setVisibility(closeButton, View.GONE);
    }

    private void hideError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setVisibility(View.GONE);
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Focusing the field first makes it the keyboard's target. SHOW_IMPLICIT is only a request,
     * which the input method may ignore.
     */
    private void showKeyboard() {
        otpInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(otpInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showCloseButton() {
        AppUtils.setVisibility(closeButton, View.VISIBLE);
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onValidationStarted() {
        hideError();
        showProgress();
    }

    /**
     * In sample-app mode, a SAMPLE_APP code opens the sample app, and any other code is rejected
     * while no API key is set. Otherwise PAIRING codes start pairing and every other type fetches
     * a preview. For example, in sample-app mode with a key set, a PAIRING code goes to
     * startPairing.
     */
    @Override
    public void onOtpVerified(QRMetaData qrMetaData) {
        if (SdkSettings.isSampleApp()) {
            if ("SAMPLE_APP".equals(qrMetaData.type)) {
                openSampleApp(qrMetaData);
                return;
            }
            if (CreatorSdk.apiKey == null) {
                showInvalidQrError(qrMetaData);
                return;
            }
        }
        if ("PAIRING".equals(qrMetaData.type)) {
            startPairing(qrMetaData);
        } else {
            // Saved here because showPreview later reads it for the preview notification text.
            SdkSettings.projectName = qrMetaData.projectName;
            otpPresenter.fetchPreview(AppUtils.getAuthId(), qrMetaData.id, SdkSettings.versionName);
        }
    }

    /**
     * The close button is shown again even if initCloseButton hid it, so the user can still leave
     * after a failed pairing.
     */
    @Override
    public void onRoomInvalid() {
        hideProgress();
        displayError(null);
        showCloseButton();
    }

    /**
     * Starts the session for the validated room and posts the connected notification, with the
     * room name as text and a Disconnect action. It then releases the validator and closes the
     * screen. The progress hide is posted, so it can run after finish has been called.
     */
    @Override
    public void onRoomValid(String roomId, String roomName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
        CreatorSdk.getInstance().startSession(roomId);
        LeapCreatorService.start("\uD83D\uDFE2 Connected", roomName, "Disconnect");
        pairingPresenter.release();
        finish();
    }

    /**
     * Receives the fetched preview JSON. It disables the creator, stops any earlier preview and
     * its notification, and then posts a new notification titled with the project name that
     * onOtpVerified saved.
     */
    @Override
    public void showPreview(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LeapCreator.disable();
                AuiBroadcastSender.stopPreviewBroadcast();
                LeapCreatorService.stop();
                LeapCreatorService.start("✅ Previewing...", SdkSettings.projectName, "End Preview");
                // The 500 ms delay on a separate thread lets the previous preview finish tearing
                // down and this activity finish before the new preview starts; the thread then quits.
                final HandlerThread thread = AppUtils.startHandlerThread("ScannerFetchConfig");
                Handler handler = AppUtils.createHandler(thread);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AuiBroadcastSender.startPreviewBroadcast(json);
                        thread.quitSafely();
                    }
                }, 500);
                finish();
            }
        });
    }

    /**
     * Same effect as onValidationStarted: any old error is cleared before the spinner shows.
     */
    @Override
    public void showLoading() {
        hideError();
        showProgress();
    }

    @Override
    public void showError(String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                displayError(errorMessage);
            }
        });
    }

    /**
     * OTP errors use the same display as other errors, falling back to the generic text when the
     * message is empty.
     */
    @Override
    public void showOtpError(String errorMessage) {
        showError(errorMessage);
    }

    /**
     * The views are bound before initCloseButton and showKeyboard use them. The presenters, which
     * report back through this activity, are created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leap_activity_otp);

        // Resizes the layout when the keyboard opens, so the input and buttons stay visible above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        networkMonitor = NetworkMonitorFactory.createNetworkMonitor(getApplicationContext());
        networkMonitor.register(this);
        errorView = findViewById(R.id.error_view);
        errorText = findViewById(R.id.error_text);
        progressView = findViewById(R.id.progress_view);
        otpInput = findViewById(R.id.edit_text_otp);
        closeButton = findViewById(R.id.btn_close_scan);

        initCloseButton();
        showKeyboard();

        otpPresenter = new OtpPresenter(this);
        pairingPresenter = new RoomValidator(this);
    }

    /**
     * Cancels an in-flight OTP request before closing, so it does not call back into a finished
     * screen.
     */
    public void onCrossClick(View view) {
        otpPresenter.cancel();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending OTP request and drops the pairing listener so neither can call back
        // into a destroyed activity, then quits the OTP thread. The listener is removed so the
        // monitor keeps no reference to it.
        otpPresenter.cancel();
        otpPresenter.release();
        pairingPresenter.release();
        networkMonitor.unregister(this);
    }

    /**
     * Opens the help link only when one is configured; otherwise it only logs.
     */
    public void onLearnMoreClick(View view) {
        if (SdkSettings.generateQrDocLink != null && !SdkSettings.generateQrDocLink.isEmpty()) {
            AppUtils.openUrl(this, SdkSettings.generateQrDocLink);
        } else {
            SdkLog.log("generateQrDocLink is null or empty");
        }
    }

    /**
     * Only a lost connection is handled: the pending OTP request is cancelled and an error is
     * shown. Reconnecting changes nothing until the user submits again.
     */
    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (!connected) {
            otpPresenter.cancel();
            displayError(getString(R.string.leap_internet_not_connected));
        }
    }

    /**
     * Finishing here removes this screen from the back stack, so going back from the scanner does
     * not return to it.
     */
    public void onQrClick(View view) {
        startActivity(new Intent(this, LeapScannerActivity.class));
        finish();
    }

    /**
     * Trims the typed code, so input of only spaces counts as empty and shows the invalid-code
     * error without sending a request. When connected, the progress view replaces any error, and
     * the code is verified with the device auth id.
     */
    public void onSubmitClick(View view) {
        String otp = otpInput.getText().toString().trim();
        if (otp == null || otp.isEmpty()) {
            displayError(getString(R.string.leap_invalid_code));
            return;
        }
        if (networkMonitor.isConnected()) {
            hideError();
            showProgress();
            otpPresenter.verifyCode(otp, AppUtils.getAuthId());
        } else {
            displayError(getString(R.string.leap_internet_not_connected));
        }
    }
}

package is.leap.android.creator.h;

import is.leap.android.creator.model.QRMetaData;

/**
 * Receives what the QR processor makes of a scanned code.
 */
public interface QrResultHandler {
    void onQrProcessing();

    void onQrDetected(QRMetaData qrMetaData);

    /**
     * The scanned code gave no usable creator QR metadata.
     */
    void onInvalidQr();
}

/*
 * Turns barcode detections into QR metadata: the first detected code's display text is parsed as
 * JSON, and the result is accepted only if its owner and platform fields match fixed constants. A
 * match goes to onQrDetected, a mismatch to onInvalidQr, and frames with no code or unparseable
 * text produce no callback at all.
 */
package is.leap.android.creator.h;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.model.QRMetaData;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeProcessor implements Detector.Processor<Barcode> {
    private final QrResultHandler callback;

    public QrCodeProcessor(QrResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> codes = detections.getDetectedItems();

        final QRMetaData metaData = parseMetaData(codes);

        if (metaData == null) {
            return;
        }

        // Constants on the left keep null owner or platform fields on the invalid branch instead
        // of throwing.
        if (FormatType.OWNER.equals(metaData.owner) &&
                Platform.PLATFORM_TYPE.equals(metaData.platformType)) {
            callback.onQrDetected(metaData);
        } else {
            callback.onInvalidQr();
        }
    }

    public static QRMetaData parseMetaData(SparseArray<Barcode> codes) {
        if (codes == null || codes.size() == 0) {
            return null;
        }

        // Only the entry at index 0 is read; any further codes in the same frame are ignored.
        Barcode firstCode = codes.valueAt(0);

        if (firstCode == null || firstCode.displayValue.isEmpty()) {
            return null;
        }

        final String data = firstCode.displayValue;

        QRMetaData metaData;
        try {
            JSONObject jsonObject = new JSONObject(data);

            metaData = QRMetaData.getQRMetaData(jsonObject);
        } catch (JSONException e) {
            return null;
        }

        return metaData;
    }

    @Override
    public void release() {
        SdkLog.log("QRCodeProcessor released");
    }

    private static class FormatType {
        private static final String OWNER = "LEAP";
    }

    private static class Platform {
        private static final String PLATFORM_TYPE = "ANDROID";
    }
}

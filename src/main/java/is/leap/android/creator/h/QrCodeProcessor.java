package is.leap.android.creator.h;

import android.util.SparseArray;

import is.leap.android.creator.SdkLog;
import is.leap.android.creator.model.QRMetaData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts a scanned code only when its JSON names the expected owner and platform; anything else
 * is reported as invalid.
 */
public class QrCodeProcessor implements b.b.a.b.k.b_2.b_3 {
    private final QrResultHandler callback;

    public QrCodeProcessor(QrResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void receiveDetections(b.b.a.b.k.b_2.a_2 detections) {
        SparseArray<b.b.a.b.k.d.a_2> codes = detections.a;

        final QRMetaData metaData = parseMetaData(codes);

        // Unreadable or empty scans are dropped silently instead of being reported as invalid
        // codes.
        if (metaData == null) {
            return;
        }

        if (FormatType.OWNER.equals(metaData.owner) &&
                Platform.PLATFORM_TYPE.equals(metaData.platformType)) {
            callback.onQrCodeScanned(metaData);
        } else {
            callback.onInvalidQrCode();
        }
    }

    /**
     * Only the first detected code is read; returns null when there is none, its text is empty, or
     * it is not valid JSON.
     */
    public static QRMetaData parseMetaData(SparseArray<b.b.a.b.k.d.a_2> codes) {
        if (codes == null || codes.size() == 0) {
            return null;
        }

        b.b.a.b.k.d.a_2 firstCode = codes.valueAt(0);

        if (firstCode == null || firstCode.c.isEmpty()) {
            return null;
        }

        final String data = firstCode.c;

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

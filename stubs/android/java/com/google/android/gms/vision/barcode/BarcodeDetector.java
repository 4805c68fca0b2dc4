/*
 * Only QR codes are decoded, at most one per frame under key 0; the library's detector also reads
 * other formats, which yield nothing here.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for Play Services Vision's BarcodeDetector (its decoder runs inside Google Play
 * services): decodes QR codes with ZXing.
 */
public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(int[] argb, int width, int height) {
        SparseArray<Barcode> codes = new SparseArray<>();
        if ((formats & Barcode.QR_CODE) == 0) return codes;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
            Result result = new QRCodeReader().decode(bitmap);
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            codes.put(0, barcode);
        } catch (ReaderException e) {
            // no code in this frame
        }
        return codes;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

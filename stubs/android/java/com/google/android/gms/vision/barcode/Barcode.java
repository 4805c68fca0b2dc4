package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Play Services Vision's Barcode: one decoded code.
 */
public class Barcode {
    public static final int QR_CODE = 256;

    /**
     * This stub keeps only displayValue; the real Barcode also has rawValue and format.
     */
    public String displayValue;
}

/*
 * Adds the two outcomes of code verification to the scanner view's callbacks.
 */
package is.leap.android.creator.i.a;

import is.leap.android.creator.model.QRMetaData;

public interface OtpView extends ScannerView {
    void onOtpVerified(QRMetaData metaData);
    void showOtpError(String errorMessage);
}

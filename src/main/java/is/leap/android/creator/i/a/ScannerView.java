/*
 * Callbacks a presenter drives: loading, preview text on success, error text.
 */
package is.leap.android.creator.i.a;

public interface ScannerView {
    void showLoading();
    void showPreview(String previewString);
    void showError(String message);
}

/*
 * Adds nothing to PreviewPresenter; it only names the contract OtpPresenter implements.
 */
package is.leap.android.creator.i.a;

public interface OtpPresenterContract extends PreviewPresenter {

}

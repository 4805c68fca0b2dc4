/*
 * Starts a preview request by id; cancel withdraws one not yet running.
 */
package is.leap.android.creator.i.a;

public interface PreviewPresenter {
    void fetchPreview(String authId, String previewId, String appVersionName);
    void cancel();
}

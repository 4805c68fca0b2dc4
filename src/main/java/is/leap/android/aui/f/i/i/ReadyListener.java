/*
 * Tells an implementer, through one call, that something is ready.
 */
package is.leap.android.aui.f.i.i;

public interface ReadyListener {
    void onReady();
}

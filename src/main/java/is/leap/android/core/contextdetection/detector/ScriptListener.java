package is.leap.android.core.contextdetection.detector;

public interface ScriptListener {

    /**
     * Called with the script text once it is ready.
     */
    void onScriptReady(String script);
}

package is.leap.android.core.contextdetection.detector;

public interface ScriptListener {

    /**
     * Called with the context type ("assist" or "flow") when an anchor with a shown instruction is
     * clicked.
     */
    void onAnchorClick(String contextType);
}

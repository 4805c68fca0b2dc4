package is.leap.android.core.contextdetection;

/**
 * Lets collaborators read and end the current flow without depending on the manager.
 */
public interface ContextStateProvider {

    /**
     * @return id of the current flow, or -1 when there is none
     */
    int getFlowId();

    /**
     * Returns Name of current flow
     * @return name of the current flow, or null when there is none
     */
    String getCurrentFlowName();

    /**
     * Notify that flow is completed.
     */
    void onFlowCompleted();
}

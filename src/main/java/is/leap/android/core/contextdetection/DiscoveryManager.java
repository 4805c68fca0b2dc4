/*
 * Keeps the discoveries from the config and the one currently active, and enforces their
 * termination limits. setDiscoveries filters the list against counters kept in LeapCoreCache.
 * onDiscoveryShown, onDiscoveryDismissed and onFlowCompletedForDiscovery update those counters and
 * drop a discovery once a limit is reached. Terminations are reported back through the
 * ContextListener given at construction. Resetting the active discovery also clears its flags and
 * enabled state in LeapCoreCache.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FlowTerminationFrequency;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParameters;

import leap.core.PreferencesHolder;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager {

    /**
     * Holds the same list object passed to setDiscoveries, so removals here also change the
     * caller's list.
     */
    private List<LeapFlowDiscovery> discoveries = new ArrayList<>();
    /**
     * Null when no discovery is active, in which case getActiveDiscoveryId returns -1.
     */
    private LeapFlowDiscovery activeDiscovery = null;

    private final ContextListener contextListener;

    public DiscoveryManager(ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    public int getActiveDiscoveryId() {
        if (activeDiscovery == null)
            return -1;
        return activeDiscovery.id;
    }

    public void setActiveDiscovery(LeapFlowDiscovery discovery) {
        this.activeDiscovery = discovery;
    }

    public void setDiscoveries(List<LeapFlowDiscovery> discoveries) {
        this.discoveries = discoveries;
        // The active discovery is swapped for the entry with the same id in the new list, or set
        // to null if the new list lacks it or is null.
        if (activeDiscovery != null)
            activeDiscovery = findDiscoveryById(discoveries);
        if (discoveries == null)
            return;

        // Walks backwards so removing the current entry leaves the indices of unvisited entries
        // unchanged. A limit of -1 means no limit; a discovery is dropped if disabled, or once its
        // completion, session or dismiss count reaches its limit.
        for (int i = discoveries.size() - 1; i >= 0; i--) {
            LeapFlowDiscovery discovery = discoveries.get(i);

            if (LeapCoreCache.isDiscoveryDisabled(discovery.id)) {
                discoveries.remove(discovery);
                continue;
            }

            FlowTerminationFrequency assistFrequency = discovery.flowTerminationFrequency;
            if (assistFrequency != null) {
                int numOfAppSessions = assistFrequency.flowCompletionCount;
                // With flowCompletionCount 2 and two recorded completions, hasAppFrequencyAtLeast
                // is true and the discovery is dropped.
                if (numOfAppSessions != -1 && LeapCoreCache.hasAppFrequencyAtLeast(discovery.id, numOfAppSessions)) {
                    discoveries.remove(discovery);
                    continue;
                }
            }
            // This is the same frequency object as above, read again for the session and dismiss
            // limits.
            FlowTerminationFrequency terminationFrequency = discovery.flowTerminationFrequency;
            if (terminationFrequency != null) {
                int numOfSessions = terminationFrequency.sessionCount;
                if (numOfSessions != -1 && LeapCoreCache.hasSessionFrequencyAtLeast(discovery.id, numOfSessions)) {
                    discoveries.remove(discovery);
                    ProjectParameters projectInfo = getContextInfo(discovery.id);

                    // project id, event name
                    String projectId = projectInfo.projectId;
                    // The termination is reported only for a project still marked active in
                    // preferences, and terminateProject is called right after.
                    if (PreferencesHolder.getInstance().isProjectActive(projectId)) {
                        contextListener.onProjectTerminated(String.format("After %s sessions", terminationFrequency.sessionCount), projectInfo);
                        PreferencesHolder.getInstance().terminateProject(projectId);
                    }
                    continue;
                }

                int numOfDismissal = terminationFrequency.dismissCount;
                if (numOfDismissal != -1 && LeapCoreCache.hasDismissedAtLeast(discovery.id, numOfDismissal)) {
                    discoveries.remove(discovery);
                }
            }
        }
    }

    /**
     * Matches on activeDiscovery's id, so it needs activeDiscovery to be non-null; setDiscoveries
     * calls it only in that case.
     */
    private LeapFlowDiscovery findDiscoveryById(List<LeapFlowDiscovery> discoveries) {
        if (discoveries == null)
            return null;
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id != this.activeDiscovery.id)
                continue;
            return discovery;
        }
        return null;
    }

    public List<LeapFlowDiscovery> getDiscoveries() {
        return this.discoveries;
    }

    public boolean isActiveDiscovery(int contextId) {
        return getActiveDiscoveryId() == contextId;
    }

    /**
     * Checks only the completion limit. When the limit is reached, it resets the active discovery,
     * removes this one and returns true so callers skip their own counting.
     */
    private boolean shouldTerminateByFrequency(LeapFlowDiscovery discovery) {
        FlowTerminationFrequency appFrequency = discovery.flowTerminationFrequency;
        if (appFrequency == null)
            return false;
        int appFrequencyDuration = appFrequency.flowCompletionCount;
        if (appFrequencyDuration == -1)
            return false;
        if (LeapCoreCache.hasAppFrequencyAtLeast(discovery.id, appFrequencyDuration)) {
            //Reset
            resetDiscovery();
            removeDiscovery(discovery);
            return true;
        }
        return false;
    }

    /**
     * Returns right after removing, so the for-each loop never advances its iterator past the
     * change.
     */
    private void removeDiscovery(LeapFlowDiscovery discovery) {
        // remove discovery from the list
        for (LeapFlowDiscovery context : discoveries) {
            if (context.id == discovery.id) {
                discoveries.remove(context);
                return;
            }
        }
    }

    /**
     * The discovery is captured before resetDiscovery clears the active one. With
     * flowCompletionCount 2, the first completion raises the count to 1 and returns; the second
     * raises it to 2, reports the termination and removes the discovery.
     */
    public void onFlowCompletedForDiscovery() {
        LeapFlowDiscovery discoveryContext = getActiveDiscovery();

        if (discoveryContext == null)
            return;

        resetDiscovery();

        LeapCoreCache.setFlowCompleted(discoveryContext.id);
        FlowTerminationFrequency appFrequency = discoveryContext.flowTerminationFrequency;
        if (appFrequency == null)
            return;

        int appFrequencyDuration = appFrequency.flowCompletionCount;
        if (appFrequencyDuration == -1)
            return;

        LeapCoreCache.incrementAppFrequency(discoveryContext.id);
        if (!LeapCoreCache.hasAppFrequencyAtLeast(discoveryContext.id, appFrequencyDuration))
            return;
        String afterStatus = String.format("After %s flow completion", appFrequencyDuration);
        ProjectParameters projectInfo = getContextInfo(discoveryContext.id);
        contextListener.onProjectTerminated(afterStatus, projectInfo);
        removeDiscovery(discoveryContext);
    }

    /**
     * Only SINGLE_FLOW_TRIGGER discoveries are counted. Once the session counter is raised, the id
     * is put in sessionCountedFlags, and a true isSessionCounted skips the increment.
     */
    public void onDiscoveryShown() {
        LeapFlowDiscovery discoveryContext = getActiveDiscovery();
        if (discoveryContext == null)
            return;
        if (!"SINGLE_FLOW_TRIGGER".equals(discoveryContext.triggerMode))
            return;

        if (shouldTerminateByFrequency(discoveryContext))
            return;

        FlowTerminationFrequency appFrequency = discoveryContext.flowTerminationFrequency;
        if (appFrequency == null)
            return;
        int sessionFrequencyDuration = appFrequency.sessionCount;
        if (sessionFrequencyDuration == -1)
            return;

        int projectId = discoveryContext.id;
        boolean sessionFrequencyFlag = LeapCoreCache.isSessionCounted(projectId);
        if (sessionFrequencyFlag)
            return;

        LeapCoreCache.incrementSessionFrequency(projectId);
        LeapCoreCache.sessionCountedFlags.put(projectId, true);
    }

    public void onDiscoveryDismissed() {
        LeapFlowDiscovery discoveryContext = getActiveDiscovery();
        if (discoveryContext == null)
            return;
        if (!"SINGLE_FLOW_TRIGGER".equals(discoveryContext.triggerMode))
            return;

        // The dismissal is recorded before the completion limit check, so it is kept even if that
        // check removes the discovery.
        int projectId = discoveryContext.id;
        LeapCoreCache.setDiscoveryDismissedByUser(projectId);
        if (shouldTerminateByFrequency(discoveryContext))
            return;

        FlowTerminationFrequency appFrequency = discoveryContext.flowTerminationFrequency;
        if (appFrequency == null)
            return;

        int dismissFrequencyDuration = appFrequency.dismissCount;
        if (dismissFrequencyDuration == -1)
            return;

        // The discovery is removed once the count reaches the limit.
        LeapCoreCache.incrementDismissedByUser(projectId);
        // With dismissCount 3, the third dismissal makes the count 3, so the discovery is removed
        // and then the termination is reported.
        if (!LeapCoreCache.hasDismissedAtLeast(projectId, dismissFrequencyDuration))
            return;
        removeDiscovery(discoveryContext);
        contextListener.onProjectTerminated("At discovery dismiss by user", getContextInfo(projectId));
    }

    /**
     * Project parameters come from LeapCoreCache by the active id, or null without an active
     * discovery.
     */
    public ProjectParameters getActiveContextInfo() {
        LeapFlowDiscovery context = getActiveDiscovery();

        if (context == null)
            return null;

        return getContextInfo(context.id);
    }

    private ProjectParameters getContextInfo(int projectId) {
        return  LeapCoreCache.getDiscovery(projectId, false);
    }

    /**
     * Both this and resetDiscovery clear the cached flags, disable the active discovery without
     * the reset flag and drop the reference; only resetDiscovery logs.
     */
    public void resetActiveDiscovery() {
        clearActiveDiscovery(false);
        activeDiscovery = null;
    }

    /**
     * reset is passed through to LeapCoreCache.setDiscoveryEnabled; nothing happens without an
     * active discovery.
     */
    public void clearActiveDiscovery(boolean reset) {
        LeapFlowDiscovery activeDiscovery = getActiveDiscovery();
        if (activeDiscovery == null)
            return;
        LeapCoreCache.clearDiscoveryFlags();
        LeapCoreCache.setDiscoveryEnabled(activeDiscovery.id, false, reset);
    }

    /**
     * Resets the session, completion and dismiss counters for the project, as
     * ContextDetectionManager does when a new deployment is loaded in discovery mode.
     */
    public void clearDiscoveryData(int projectId) {
        LeapCoreCache.resetSessionFrequency(projectId);
        LeapCoreCache.resetAppFrequency(projectId);
        LeapCoreCache.resetDismissedByUser(projectId);
    }

    public LeapFlowDiscovery getActiveDiscovery() {
        return this.activeDiscovery;
    }

    /**
     * Removes the discovery by id even if it is not the active one, then clears whichever
     * discovery is active.
     */
    public void removeAndReset(int contextId) {
        removeDiscoveryById(contextId);
        resetDiscovery();
    }

    private void removeDiscoveryById(int contextId) {
        for (LeapFlowDiscovery context : discoveries) {
            if (context.id == contextId) {
                discoveries.remove(context);
                return;
            }
        }
    }

    public void resetDiscovery() {
        LeapLogger.logCore("DiscoveryManager reset()");
        clearActiveDiscovery(false);
        activeDiscovery = null;
    }
}

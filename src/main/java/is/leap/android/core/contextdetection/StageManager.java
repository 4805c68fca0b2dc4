/*
 * Tracks the stage shown on each platform and the most recently set stage, and turns stage
 * changes, dismissals and successes into calls on a StageListener, which PageManager implements.
 * setStage completes the flow when the replaced stage was successful, drops an exhausted replaced
 * stage from the page's list, and counts new stages that have a frequency limit. The dismiss
 * methods mark stages and then clean them up.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.Stage;

// Owns the currently visible native/web stages and the dismiss/completion
// transitions that continue a flow.
public class StageManager {

    private final StageListener listener;

    private Stage nativeStage;
    private Stage webStage;
    private Stage currentStage;

    public StageManager(StageListener listener) {
        this.listener = listener;
    }

    /**
     * currentStage is updated before any check, so it can differ from the stored per-platform
     * stage when an early return below skips storing.
     */
    public void setStage(Stage stage, boolean isWeb) {
        currentStage = stage;
        Stage currentSuggestion = getStage(isWeb);
        if (currentSuggestion != null) {
            // A successful previous stage completes the flow, and the new stage is then neither
            // stored nor counted.
            if (currentSuggestion.successful) {
                listener.onFlowCompleted();
                return;
            }
            // Setting the same stage id again returns early, so it is not counted twice.
            if (stage != null && stage.id == currentSuggestion.id) {
                return;
            }
            boolean shouldRemove = false;
            if (!isWeb) {
                shouldRemove = listener.isNativeStageExhausted(currentSuggestion);
            }
            if (isWeb) {
                shouldRemove = listener.isWebStageExhausted(currentSuggestion);
            }
            if (shouldRemove) {
                listener.removeStage(currentSuggestion);
            }
        }
        // Only stages whose frequency limit is something other than -1 are counted.
        if (stage != null && stage.frequency != null && stage.frequency.limit != -1) {
            listener.countStage(stage);
        }
        if (!isWeb) {
            nativeStage = stage;
        } else {
            webStage = stage;
        }
    }

    public Stage getStage(boolean isWeb) {
        return isWeb ? webStage : nativeStage;
    }

    public String getCurrentName() {
        return currentStage == null ? null : currentStage.name;
    }

    public Stage getCurrentStage() {
        return currentStage;
    }

    public void checkFlowCompleted() {
        Stage stage = getCurrentStage();
        if (stage == null) {
            return;
        }
        if (!stage.successful) {
            return;
        }
        listener.onFlowCompleted();
    }

    public boolean completeIfSuccessful(boolean isWeb) {
        Stage callout = getStage(isWeb);
        if (callout == null) {
            return false;
        }
        boolean successful = callout.successful;
        if (successful) {
            listener.onFlowCompleted();
        }
        return successful;
    }

    public void dismissCurrentStage() {
        if (nativeStage == null && webStage == null) {
            return;
        }
        // The web stage takes precedence when both are present.
        if (webStage != null) {
            listener.markStageDismissed(webStage);
        } else if (nativeStage != null) {
            listener.markStageDismissed(nativeStage);
        }
        cleanupStages();
    }

    // Marks the visible stage dismissed and cleans up only when every present stage is finished.
    public void dismissAndCheckFlow() {
        // With both stages null, null is passed, which PageManager.markStageDismissed ignores.
        if (webStage != null) {
            listener.markStageDismissed(webStage);
        } else {
            listener.markStageDismissed(nativeStage);
        }
        // An absent stage counts as finished; cleanup waits until each present stage is a sequence
        // or has an assisted instruction.
        boolean nativeFinished = nativeStage == null || isFinished(nativeStage);
        boolean webFinished = webStage == null || isFinished(webStage);
        if (!nativeFinished || !webFinished) {
            return;
        }
        cleanupStages();
    }

    private boolean isFinished(Stage stage) {
        return stage.isSequence() || stage.hasAssistedInstruction();
    }

    /**
     * The stage fields are not cleared here, and onFlowCompleted fires once for each successful
     * stage, so it can fire twice.
     */
    private void cleanupStages() {
        listener.removeStage(nativeStage);
        listener.removeStage(webStage);
        if (nativeStage != null && nativeStage.successful) {
            listener.onFlowCompleted();
        }
        if (webStage != null && webStage.successful) {
            listener.onFlowCompleted();
        }
    }

    public void reset() {
        LeapLogger.logCore("StageManager reset()");
        nativeStage = null;
        webStage = null;
        currentStage = null;
    }

    public interface StageListener {

        boolean isNativeStageExhausted(Stage stage);

        boolean isWebStageExhausted(Stage stage);

        void countStage(Stage stage);

        void removeStage(Stage stage);

        void markStageDismissed(Stage stage);

        void onFlowCompleted();
    }
}

/*
 * Holds the current discovery, shows its instruction through the assist presenter, and turns user
 * actions into either a flow selection reported to the listener or a dismissal. showFlow marks the
 * discovery id as selected, then either starts a single flow at once or sets the instruction and
 * starts the "discovery" assist. Dismissing sets the shared AssistantSettings.discoveryDismissed
 * flag, which onResume reads to drop the discovery, and selecting a flow resets it. Clearing the
 * shown instruction is posted to the main thread. setDiscovery has to come before showFlow, an
 * opt-in handleAction or handleInstruction, which read the discovery.
 */
package is.leap.android.aui.ui.discovery;

import android.util.SparseBooleanArray;

import is.leap.android.aui.config.AssistantSettings;
import is.leap.android.aui.feature.assist.AssistPresenter;
import is.leap.android.aui.ui.discovery.listener.FlowActionListener;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.WebContentAction;

public class FlowDiscoveryPresenter {
    private final FlowActionListener listener;
    private final AppExecutors.ThreadHandler mainHandler;
    private LeapFlowDiscovery discovery;
    /**
     * Discovery ids already shown; showFlow adds entries, clearSelectedFlows empties it, and an id
     * never added reads as false.
     */
    private final SparseBooleanArray selectedFlows = new SparseBooleanArray();

    public FlowDiscoveryPresenter(FlowActionListener listener,
                                  AssistPresenter assistPresenter, AppExecutors executors) {
        this.listener = listener;
        this.mainHandler = executors.mainThread();
        this.assistPresenter = assistPresenter;
    }
    
    /**
     * Assigned in the constructor; drives playback, the instruction shown and the start of the
     * assist.
     */
    private final AssistPresenter assistPresenter;

    public LeapFlowDiscovery getDiscovery() {
        return discovery;
    }

    private boolean isDismissAction(String actionName) {
        return "outsideAnchorClick".equals(actionName)
                || "optOutClick".equals(actionName);
    }

    /**
     * Returns true when the flow was started directly, which tells showFlow to skip the
     * instruction.
     */
    private boolean autoStartFlow(LeapFlowDiscovery discovery) {
        boolean autoStart = shouldAutoStart(discovery);
        if (autoStart) {
            selectFlow(discovery.getSingleFlowId(), null);
        }
        return autoStart;
    }

    private boolean shouldAutoStart(LeapFlowDiscovery discovery) {
        // Both must hold: a discovery with autoStart true but several flows still shows its
        // instruction.
        return discovery.autoStart && !discovery.isMultiFlow();
    }

    public void dispatchAction(int flowId, WebContentAction action) {
        if (listener != null) {
            listener.onFlowSelected(flowId, action);
        }
    }

    public void showFlow() {
        if (discovery == null) return;
        // Recorded before the auto-start check, so an auto-started discovery also counts as
        // selected.
        if (!isFlowSelected(discovery.id)) selectedFlows.put(discovery.id, true);
        if (autoStartFlow(discovery)) {
            return;
        }
        Instruction instruction = discovery.instruction;
        if (instruction == null) return;
        assistPresenter.setInstruction(instruction);
        IconSetting iconSetting = new IconSetting(AssistantSettings.iconConfig);
        // The icon shows only if this discovery enables it, whatever the global icon config says.
        iconSetting.setEnable(discovery.enableIcon);
        assistPresenter.startFlow("discovery",
                iconSetting, LeapCoreCache.audioLocale);
    }

    private void selectFlow(int flowId, WebContentAction action) {
        // Sound stops before the listener takes over, and clearing the dismissed flag lets
        // onResume keep the discovery.
        assistPresenter.stopPlayback();
        AssistantSettings.discoveryDismissed = false;
        dispatchAction(flowId, action);
        LeapCoreInternal.getSharedPref().leapEditor.putBoolean("is_flow_selected_first_time", true).apply();
    }

    public void handleAction(WebContentAction action) {
        if (action == null) return;
        // Every non-null action, opt-in or not, clears the shown instruction on the main thread.
        scheduleRefresh();
        if (action.isOptIn()) {
            // A multi-flow discovery takes the flow the user opted into, e.g. flowOpted 7 selects
            // flow 7; a single-flow one always uses its only flow id.
            int flowId = discovery.isMultiFlow() ? action.flowOpted : discovery.getSingleFlowId();
            selectFlow(flowId, action);
            return;
        }

        // Any action that is not an opt-in ends here in a dismissal, and the listener is told.
        if (!action.isOptIn() || action.isDismissed()) {
            dismiss();
            if (listener != null) listener.onDismissed();
        }
    }

    public void handleInstruction(Instruction instruction, String actionName) {
        // Anchor clicks change nothing; the two dismiss names end the discovery; any other name,
        // with an instruction present, selects the single flow and passes the name on in a new
        // WebContentAction.
        if ("anchorClick".equals(actionName)) return;
        if (isDismissAction(actionName)) {
            dismiss();
            if (listener != null) listener.onDismissed();
        } else if (instruction != null) {
            WebContentAction webContentAction = new WebContentAction(actionName);
            selectFlow(discovery.getSingleFlowId(), webContentAction);
        }
    }

    public boolean isFlowSelected(int flowId) {
        return selectedFlows.get(flowId);
    }

    public boolean isCurrentDiscovery(LeapFlowDiscovery incoming) {
        LeapFlowDiscovery current = getDiscovery();
        // With no current discovery this is false, even for a null argument.
        return current != null && current.equals(incoming);
    }

    public void setDiscovery(LeapFlowDiscovery discovery) {
        // A null argument keeps the current discovery; clearDiscovery is the way to drop it.
        if (discovery == null) return;
        this.discovery = discovery;
    }

    public void clearDiscovery() {
        this.discovery = null;
    }

    public void onResume() {
        // A discovery dismissed earlier is dropped on resume so it isn't shown again; the
        // instruction is cleared either way.
        if (AssistantSettings.discoveryDismissed && discovery != null) {
            clearDiscovery();
        }
        refreshView();
    }

    public void refreshView() {
        // Clears at once on the calling thread, unlike scheduleRefresh.
        if (assistPresenter != null) assistPresenter.clearInstruction();
    }

    public void dismiss() {
        // Playback stops and the last sound is forgotten, so the same sound can play again.
        assistPresenter.stopPlayback();
        assistPresenter.clearLastSoundKey();
        // Read by onResume to drop the discovery; selectFlow sets it back to false.
        AssistantSettings.discoveryDismissed = true;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Posted to the main handler, so callers on any thread are covered and the clear runs
        // after the current call returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (assistPresenter == null) return;
                assistPresenter.clearInstruction();
            }
        });
    }

    public void clearSelectedFlows() {
        // Afterwards isFlowSelected is false for every id.
        selectedFlows.clear();
    }
}

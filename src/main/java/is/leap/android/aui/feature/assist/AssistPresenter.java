/*
 * Drives one instruction's assist from start to completion and forwards its outcomes to a
 * WebActionHandler. setInstruction must come before startFlow, which returns early without an
 * instruction; startFlow hands the assist content to an ArrowController and picks how to show it.
 * The presenter receives the controller's events and the SoundPlayer's start and end callbacks,
 * and decides whether to hide, complete or schedule an auto-dismiss on the background thread. The
 * fields instruction, flowName and soundKey are shared by all callbacks, and the flow names
 * "assist", "discovery" and "flow" switch several of them to different paths. Most user actions
 * cancel a pending auto-dismiss before reporting.
 */
package is.leap.android.aui.feature.assist;

import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.f.i.i.ReadyListener;
import is.leap.android.aui.f.i.i.WebContentListener;
import is.leap.android.aui.ui.web.AssistStatsReporter;
import is.leap.android.aui.ui.web.HostViewProvider;
import is.leap.android.aui.ui.web.PageCallbacks;
import is.leap.android.aui.ui.web.WebActionHandler;
import is.leap.android.aui.ui.sound.PlaybackListener;
import is.leap.android.aui.ui.sound.SoundPlayer;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

public class AssistPresenter implements WebContentListener, PlaybackListener, ReadyListener, PageCallbacks, AssistStatsReporter {

    private final SoundPlayer soundPlayer;
    private final ArrowController assistController;
    private final WebActionHandler listener;
    private final AssistStatsReporter callback;
    private final AppExecutors executors;
    private String flowName;
    private String soundKey;
    private Instruction instruction;

    public AssistPresenter(WebActionHandler listener, AssistStatsReporter callback, AppExecutors executors, HostViewProvider providerHost) {
        this.listener = listener;
        this.callback = callback;
        this.executors = executors;
        // The presenter passes itself in four callback slots, so controller events come back to
        // the overrides below.
        assistController = new ArrowController(executors, this, this, this, this, providerHost);
        // The player reports back through onSoundStart and onSoundEnd.
        soundPlayer = new SoundPlayer(this);
    }

    private void showAssist(AssistInfo assistInfo) {
        if (assistInfo == null) {
            return;
        }

        // When the controller reports the assist ready, only the arrow is removed and visibility
        // is reported; the web and pointer-view branches are skipped.
        if (assistController.isAssistReady()) {
            assistController.removeArrow();
            assistController.notifyAssistVisible();
            return;
        }

        if (assistInfo.isWeb) {
            assistController.onPageLoaded();
            return;
        }

        // instruction is non-null here, because startFlow and restoreAssist check it before
        // calling.
        View pointerView = instruction.getPointerView();
        if (pointerView == null) {
            return;
        }

        assistController.onViewClicked(pointerView);
    }


    private void playSound(String soundKey) {
        // Click-type assists never play sound; others look up soundKey in the instruction's map
        // and stay silent if the map or entry is missing.
        if (instruction.isAssistClickType()) {
            return;
        }

        Map<String, SoundInfo> map = instruction.soundInfoMap;
        if (map == null || map.isEmpty()) {
            return;
        }
        SoundInfo soundInfo = map.get(soundKey);
        if (soundInfo == null) {
            return;
        }
        soundPlayer.play(soundInfo, soundKey);
    }

    private void cancelAutoDismiss() {
        // Removing a task that is not pending has no effect, so this is called freely before any
        // new outcome.
        executors.bgThread().removeCallbacks(autoDismissTask);
    }

    public Instruction currentInstruction() {
        return instruction;
    }

    public void setInstruction(Instruction instruction) {
        // Compared by reference: passing the same instruction again keeps the player's last key,
        // while any other instance, including null, clears it.
        if (this.instruction != instruction) {
            soundPlayer.clearLastKey();
        }
        this.instruction = instruction;
    }

    public void startFlow(String eventKey, IconSetting iconSetting, String soundKey) {
        // Stored before the checks, so even a call that shows nothing updates the key later used
        // by onHide.
        this.soundKey = soundKey;
        if (instruction == null || iconSetting == null) {
            return;
        }
        flowName = eventKey;
        assistController.resetFlags();
        cancelAutoDismiss();
        AssistInfo assistInfo = instruction.assistInfo;
        // Without assist info the instruction has nothing to show, so sound and visibility are
        // reported immediately.
        if (assistInfo == null) {
            playSound(soundKey);
            listener.onInstructionVisible(eventKey, instruction);
            return;
        }
        View scrollView = instruction.getScrollView();
        View appBarView = instruction.getAppBarLayoutView();
        assistController.showAssist(assistInfo, instruction.contentFileUriMap, iconSetting, scrollView, appBarView, soundKey);
        // The controller is configured first; showAssist then chooses among the ready, web and
        // pointer-view branches.
        showAssist(assistInfo);
    }

    public void triggerEvent(String eventKey, String soundKey) {
        // Event triggers always use the default icon setting, so only a missing instruction stops
        // them.
        startFlow(eventKey, IconSetting.createDefault(), soundKey);
    }

    public void clearInstruction() {
        this.instruction = null;
        cancelAutoDismiss();
        // Unlike dismissAll, the controller's assist is left in place; only flags are reset.
        assistController.resetFlags();
    }


    /**
     * Fires on the background thread after the auto-dismiss delay; flags are reset on the main
     * thread, but onInstructionComplete is called from the background thread.
     */
    private final Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            executors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    assistController.resetFlags();
                }
            });
            listener.onInstructionComplete(flowName, instruction);
        }
    };

    public void restoreAssist() {
        if (instruction == null) {
            return;
        }
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null) {
            return;
        }
        // Re-enters showAssist without resetting flags or cancelling the auto-dismiss, unlike
        // startFlow.
        showAssist(assistInfo);
    }

    @Override
    public void onReady() {
        cancelAutoDismiss();
        // Reported with a null property, since readiness carries no user action.
        listener.onAssistActionTaken(flowName, instruction, null);
    }

    @Override
    public void onWebContentAction(WebContentAction webContentAction) {
        // Cancelled before the null check, so even a null action stops a pending auto-dismiss.
        cancelAutoDismiss();
        if (webContentAction == null) {
            return;
        }
        // In the "assist" flow an endFlow action falls through to the usual handling instead of
        // ending the flow.
        if (webContentAction.endFlow && !"assist".equals(flowName)) {
            assistController.clearHelpers();
            listener.onEndFlowAction(flowName, webContentAction);
            return;
        }
        if (instruction != null && instruction.dismissibleOnUserInput) {
            assistController.hideAssist();
            assistController.clearState();
        }
        listener.handleWebAction(flowName, webContentAction);
    }

    @Override
    public void onEvent(String event) {
        if ("assist".equals(flowName)) {
            return;
        }
        listener.onAssistEvent(event);
    }

    @Override
    public void onUserAction(String property) {
        onUserAction(property, null);
    }

    @Override
    public void onUserAction(String property, Object value) {
        // value is cast to String when property is "optOutClick" outside "discovery", so callers
        // must pass a String or null there.
        cancelAutoDismiss();
        if (!"discovery".equals(flowName) && "anchorClick".equals(property)) {
            // An anchor click that must not dismiss the assist is ignored entirely
            if (instruction != null && instruction.assistInfo != null && !instruction.assistInfo.isDismissibleOnAnchorClick()) {
                return;
            }
            // An anchor click allowed to dismiss resets the controller's flags before the usual
            // hide checks.
            assistController.resetFlags();
        }
        if (instruction != null && instruction.dismissibleOnUserInput) {
            assistController.hideAssist();
            assistController.clearState();
        }
        // Playback stops for every user action that gets this far, including ones whose
        // instruction is not dismissible on input.
        stopPlayback();
        // An opt-out names its way (outsideClick, swipeToDismiss) in its value, which core reports
        // as a close; the discovery reads the opt-out itself.
        listener.onAssistActionTaken(flowName, instruction,
                "optOutClick".equals(property) && !"discovery".equals(flowName) ? (String) value : property);
    }

    public void dismissAll() {
        clearInstruction();
        assistController.resetAssist();
    }

    @Override
    public void onSoundStart() {
        listener.onSoundStarted();
    }

    @Override
    public void onSoundEnd() {
        listener.onSoundEnded();
        // A positive auto-dismiss delay schedules the dismissal and skips the immediate hide and
        // onInstructionComplete; in the "discovery" flow the assist is left showing.
        if (instruction != null && instruction.getAutoDismissDelay() > 0) {
            executors.bgThread().setDelay(instruction.getAutoDismissDelay()).executeDelayed(autoDismissTask);
            return;
        }
        if ("discovery".equals(flowName)) {
            return;
        }
        // Uses dismissible, not dismissibleOnUserInput: with it false the assist stays shown
        // although completion is still reported.
        if (instruction != null && instruction.dismissible) {
            assistController.hideAssist();
            assistController.clearState();
        }
        listener.onInstructionComplete(flowName, instruction);
    }

    @Override
    public void onOffsetChanged(float offset) {
        if (callback != null) {
            callback.onOffsetChanged(offset);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {
        // Reports the instruction visible, then either plays its sound, whose end reaches
        // onSoundEnd, or, when it has no sound, schedules the auto-dismiss directly.
        if (instruction == null) {
            return;
        }
        listener.onInstructionVisible(flowName, instruction);
        if (StringUtils.isNotNullAndNotEmpty(instruction.soundName)) {
            playSound(soundKey);
            return;
        }
        if (instruction.getAutoDismissDelay() > 0) {
            executors.bgThread().setDelay(instruction.getAutoDismissDelay()).executeDelayed(autoDismissTask);
        }
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onReset() {
        // The listener is told the sound ended even when nothing was playing.
        stopPlayback();
        listener.onSoundEnded();
    }

    @Override
    public void onContentAttached(ViewGroup root) {
        // Root views are forwarded only in the "flow" flow and only when
        // Instruction.isAssistNotDailogType returns false for the current instruction.
        if (!"flow".equals(flowName)) {
            return;
        }
        if (Instruction.isAssistNotDailogType(instruction)) {
            return;
        }
        if (callback != null) {
            callback.onContentAttached(root);
        }
    }

    public void clearLastSoundKey() {
        // Lets callers clear the player's last key without swapping the instruction.
        soundPlayer.clearLastKey();
    }

    /**
     * Stops the player; onUserAction and onReset call it before handing control to the
     * listener.
     */
    public void stopPlayback() {
        soundPlayer.stop();
    }
}

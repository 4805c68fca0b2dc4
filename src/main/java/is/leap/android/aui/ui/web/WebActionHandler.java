package is.leap.android.aui.ui.web;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

/**
 * What an assist reports under its flow name: its sound starting and ending, its instruction
 * shown, completed or acted on, its events, and its web actions (an end-flow one apart).
 */
public interface WebActionHandler {
    void onSoundStarted();

    void onSoundEnded();

    void onInstructionComplete(String flowName, Instruction instruction);

    void onAssistActionTaken(String flowName, Instruction instruction, String actionName);

    void onAssistEvent(String event);

    void handleWebAction(String flowName, WebContentAction action);

    void onInstructionVisible(String flowName, Instruction instruction);

    void onEndFlowAction(String flowName, WebContentAction action);
}

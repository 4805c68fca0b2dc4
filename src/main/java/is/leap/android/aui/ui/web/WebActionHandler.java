package is.leap.android.aui.ui.web;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

/**
 * Operations the web layer asks for: hiding or finishing a flow, playing or queueing instructions
 * and web actions, and loading a fallback URL.
 */
public interface WebActionHandler {
    void hideFlow();

    void finishFlow();

    void playInstruction(String event, Instruction instruction);

    void playInstructionWithAudio(String event, Instruction instruction, String locale);

    void loadUrl(String fallback);

    void handleWebAction(String event, WebContentAction action);

    void queueInstruction(String event, Instruction instruction);

    void queueWebAction(String event, WebContentAction action);
}

/*
 * Extends ViewResolver to prepare an instruction's views and forward the instruction to an
 * InstructionCallback. With web assist info in a web run, the web view becomes the scroll view and
 * is passed on. With any other assist info, the native pointer and scroll views are resolved and
 * the callback gets a null web view. Without assist info, the instruction is forwarded unchanged
 * with the web view, and a null instruction is dropped.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ViewNode;

public class InstructionListenerDetector extends ViewResolver {

    private final InstructionCallback listener;

    public InstructionListenerDetector(InstructionCallback listener) {
        this.listener = listener;
    }

    public void dispatchInstruction(LeapContext ctx, String type, ViewNode root, Instruction instruction, boolean isWeb, WebView webView, String label, long id) {
        if (instruction == null) return;

        AssistInfo assistInfo = instruction.assistInfo;

        if (assistInfo != null) {
            if (isWeb && assistInfo.isWeb) {
                // This web case falls through to the shared call below, which passes webView.
                instruction.setScrollView(webView);
            } else {
                applyInstruction(root, instruction, isWeb, webView);
                if (listener != null) {
                    listener.onInstruction(ctx, type, root, instruction, null, isWeb, label, id);
                }
                return;
            }
        }

        if (listener != null) {
            listener.onInstruction(ctx, type, root, instruction, webView, isWeb, label, id);
        }
    }

    public interface InstructionCallback {
        void onInstruction(LeapContext ctx, String type, ViewNode root, Instruction instruction, WebView webView, boolean isWeb, String label, long id);
    }
}

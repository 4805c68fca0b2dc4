/*
 * Told which flow a discovery selected, with its action, or that it was dismissed.
 */
package is.leap.android.aui.ui.discovery.listener;

import is.leap.android.core.data.model.WebContentAction;

public interface FlowActionListener {
    void onFlowSelected(int flowId, WebContentAction action);
    void onDismissed();
}

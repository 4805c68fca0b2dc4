/*
 * Disables a discovery by storing its id in the disabled-project preferences, removing it from the
 * manager's list, resetting the active discovery and clearing the context history.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.util.JsStrings;
import leap.core.PreferencesHolder;

public class DiscoveryDisabler {
    private final DiscoveryManager discoveryManager;
    private final ContextHistory contextHistory;

    public DiscoveryDisabler(DiscoveryManager discoveryManager, ContextHistory contextHistory) {
        this.discoveryManager = discoveryManager;
        this.contextHistory = contextHistory;
    }

    public void disableDiscovery(final int contextId) {
        PreferencesHolder preferencesHolder = PreferencesHolder.getInstance();
        // The key includes the id, so each disabled discovery gets its own entry.
        preferencesHolder.putInt(preferencesHolder.disabledProjectEditor, JsStrings.concat("project_disabled_discovery_id_", contextId), contextId);
        discoveryManager.removeAndReset(contextId);
        contextHistory.clearHistory();
    }
}

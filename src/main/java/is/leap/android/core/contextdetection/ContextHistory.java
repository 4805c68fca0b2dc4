package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.Flow;

import java.util.ArrayList;

/**
 * Keeps copies of the flows entered; currentFlow is the most recently pushed copy or null.
 */
public class ContextHistory {

    private ArrayList<Flow> history = new ArrayList<>();
    private Flow currentFlow;

    /**
     * Pushes a copy of the given flow to the history of context states
     * and makes it the current one.
     *
     * @param flow Flow of the context to be added
     */
    private void pushContext(Flow flow) {
        if (flow == null) {
            return;
        }

        // Stores a copy, so later changes to the caller's Flow are not seen in the history.
        Flow addedContext = new Flow(flow);

        history.add(addedContext);
        currentFlow = addedContext;
    }

    public void clearHistory() {
        clearAll();
    }

    public void trimHistoryTo(int contextId) {
        // Keeps the entries at index 0 through contextId, treating the argument as a history index
        // and not a flow id; for example contextId 1 with 4 entries keeps 2 entries.
        if (history.size() > contextId + 1) {
            history.subList(contextId + 1, history.size()).clear();
        }
    }

    public void addContext(Flow flow) {
        pushContext(flow);
    }

    public ArrayList<Flow> getHistory() {
        return history;
    }

    public void resetHistoryTo(Flow flow) {
        history.clear();
        pushContext(flow);
    }

    public int getCurrentContextId() {
        if (currentFlow != null)
            return currentFlow.id;
        return -1;
    }

    /**
     * Removes the top entry; the flow below it, if any, becomes the current one again.
     */
    public void popContext() {
        if (history.isEmpty()) {
            return;
        }
        history.remove(history.size() - 1);
        currentFlow = history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public void clearAll() {
        history.clear();
        currentFlow = null;
    }
}

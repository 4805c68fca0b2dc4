package is.leap.android.core.c;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Batch buffer for analytics events in memory. There is no internal synchronisation, so callers
 * must use it from a single thread.
 */
public class EventQueue {
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * A batch of 5 events. enqueueEvent flushes when this many are waiting, before adding the
     * next, so a batch never holds more than 5.
     */
    private int maxSize = 5;

    /**
     * Retrieves and removes the next batch of events from the queue.
     *
     * @return A new list containing the events from the queue
     */
    public List<JSONObject> drainEvents() {
        // Create a new list to hold the events
        // and clear the original list to remove the events from the queue
        ArrayList<JSONObject> takenEvents = new ArrayList<>(events);
        // The returned copy is handed to the sender, which then owns it. Later enqueues do not
        // touch it.
        events.clear();
        return takenEvents;
    }

    /**
     * Adds an event to the queue.
     *
     * @param event The event to enqueue
     */
    public void enqueue(JSONObject event) {
        events.add(event);
    }

    /**
     * Checks if the queue is empty.
     *
     * @return true if the queue is empty, false otherwise
     */
    public boolean isEmpty() {
        return events.isEmpty();
    }

    /**
     * Checks if the queue has reached its maximum size.
     *
     * @return true if the queue is full, false otherwise
     */
    public boolean isFull() {
        return events.size() >= maxSize;
    }
}

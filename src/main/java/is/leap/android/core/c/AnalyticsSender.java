/*
 * Batches analytics events and posts them over HTTP, keeping a copy of each event in
 * PreferencesHolder.analyticsPrefs, keyed by its "id", until the server answers 200. enqueueEvent
 * writes that copy and then queues the event in an EventQueue; when the queue is full, the next
 * enqueue first drains it into one POST. A 200 response deletes the sent copies, so a failed batch
 * stays stored and goes out again through sendStoredEvents. That method sends stored crash events
 * one per request to the exception URL and all other events as one batch.
 */
package is.leap.android.core.c;

import static is.leap.android.core.LeapLogger.logAnalytics;

import android.content.SharedPreferences;

import leap.core.PreferencesHolder;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.OdinApi;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsSender extends OdinApi {
    private final ThreadExecutor threadExecutor;
    /**
     * Holds only the current batch in memory; the copies in analyticsPrefs are what outlast a
     * failed or dropped batch.
     */
    private final EventQueue eventQueue;

    public AnalyticsSender() {
        threadExecutor = new ThreadExecutor();
        eventQueue = new EventQueue();
    }

    /**
     * Called only from the 200 branch of sendEvents, with the same list that was posted. Reading
     * getAll() serves only to return early when nothing is stored.
     */
    private void removeSentEvents(List<JSONObject> events) {
        if (events == null || events.isEmpty()) return;

        Map<String, ?> storedEvents = PreferencesHolder.analyticsPrefs.getAll();
        // Each sent event still stored is removed; one without an id or already gone is skipped.
        if (storedEvents == null || storedEvents.isEmpty()) {
            return;
        }

        for (JSONObject event : events) {
            removeStoredEvent(event);
        }
    }

    /**
     * Send all previously stored events in the shared preferences
     */
    public void sendStoredEvents(String apiKey, String clientId) {
        SharedPreferences sharedPreferences = PreferencesHolder.analyticsPrefs;
        if (sharedPreferences == null) return;

        Map<String, ?> jsonObjMap = sharedPreferences.getAll();

        if (jsonObjMap == null || jsonObjMap.isEmpty()) {
            // no events stored till now
            return;
        }

        List<JSONObject> events = new ArrayList<>();
        Iterator<? extends Map.Entry<String, ?>> iterator = jsonObjMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            // Every value is assumed to be a String, as storeEvent writes it; any other type in
            // these preferences would throw ClassCastException here.
            String value = (String) entry.getValue();
            if (StringUtils.isNullOrEmpty(value)) {
                continue;
            }

            // Empty or unparsable entries are skipped but not removed, so they are met again on
            // every later call.
            JSONObject eventJson = JsonUtils.parseJsonObject(value);
            if (eventJson == null) {
                continue;
            }

            // Example: stored entries holding one crash event and two flow events give one crash
            // request plus one batch of size 2.
            if (EventFactory.isCrashEvent(eventJson)) {
                logAnalytics("Sending crash events from shared prefs");
                sendCrashEvent(eventJson, apiKey, clientId);
            } else {
                events.add(eventJson);
            }
        }

        if (!events.isEmpty()) {
            logAnalytics(new StringBuilder()
                    .append("Sending remaining analytics events from shared prefs, size: ")
                    .append(events.size())
                    .toString());

            sendEvents(events, apiKey, clientId);
        }
    }

    /**
     * Writing under the event id makes a repeat store overwrite rather than duplicate. Events
     * without an id are not stored; apply() updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public void storeEvent(JSONObject event) {
        if (event == null) {
            return;
        }

        SharedPreferences sharedPrefs = PreferencesHolder.analyticsPrefs;
        String eventId = getEventId(event);

        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }

        sharedPrefs.edit()
                .putString(eventId, event.toString())
                .apply();
    }

    /**
     * The contains() check skips opening an editor when the id was never stored or is already
     * removed.
     */
    private void removeStoredEvent(JSONObject event) {
        if (event == null) {
            return;
        }

        String eventId = getEventId(event);

        if (StringUtils.isNullOrEmpty(eventId)) {
            return;
        }

        SharedPreferences sharedPrefs = PreferencesHolder.analyticsPrefs;
        if (!sharedPrefs.contains(eventId)) {
            return;
        }

        sharedPrefs.edit()
                .remove(eventId)
                .apply();
    }

    private String getEventId(JSONObject event) {
        if (event == null) {
            return null;
        }

        String eventId = event.optString("id", "");

        if (StringUtils.isNullOrEmpty(eventId)) {
            return null;
        }

        return eventId;
    }

    /**
     * The fullness check comes before the add, so a batch never grows past the queue limit: with
     * the limit of 5 and five events waiting, the sixth call sends those five and then becomes the
     * only queued event.
     */
    public void enqueueEvent(JSONObject event, final String apiKey, final String clientId) {
        if (eventQueue.isFull()) {
            logAnalytics("Analytics Queue size full, flushing...");
            flushQueue(apiKey, clientId);
        }

        // event must not be null: it is dereferenced here, before storeEvent's own null check.
        logAnalytics(new StringBuilder()
                .append("Adding event to analytics Queue: ")
                .append(event.optString("eventName"))
                .append(" : ")
                .append(event.toString())
                .toString());

        storeEvent(event);
        eventQueue.enqueue(event);
    }

    /**
     * Drain the eventQueue and send them to the server
     */
    public void flushQueue(String apiKey, String clientId) {
        // drainEvents returns a copy and empties the queue at once, so the queue is clear even if
        // the POST fails; those events then live on only as stored copies.
        List<JSONObject> events = eventQueue.drainEvents();
        if (events == null || events.isEmpty()) {
            return;
        }

        logAnalytics(new StringBuilder()
                .append("Sending event from analytics Queue, size: ")
                .append(events.size())
                .toString());

        sendEvents(events, apiKey, clientId);
    }

    /**
     * The whole list goes out as one JSON body. Only status 200 counts as success; another status
     * or an exception leaves every event of the batch stored. The final events list lets the
     * callback remove exactly what was sent.
     */
    private synchronized void sendEvents(final List<JSONObject> events, String apiKey, String clientId) {
        new Http.Request("POST")
                .url(getAnalyticsUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(events)
                .header(buildHeaders(apiKey, clientId))
                .execute(threadExecutor, new Http.HttpCb() {
                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception
                            exception) {
                        logAnalytics(new StringBuilder()
                                .append("Analytics event sending failed: ")
                                .append(exception.getMessage())
                                .toString());
                    }

                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        int statusCode = response.status;
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            logAnalytics("Analytics event successfully sent");

                            removeSentEvents(events);
                        } else {
                            logAnalytics("Analytics event sending failed with code : " + statusCode);
                        }
                    }
                });

    }

    /**
     * Same request as sendEvents but for a single event to the exception URL; on 200 only this
     * event's stored copy is deleted.
     */
    public synchronized void sendCrashEvent(final JSONObject event, String apiKey, String clientId) {
        new Http.Request("POST")
                .url(getExceptionUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .body(event)
                .header(buildHeaders(apiKey, clientId))
                .execute(threadExecutor, new Http.HttpCb() {
                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception
                            exception) {
                        logAnalytics(new StringBuilder()
                                .append("Crash event sending failed: ")
                                .append(exception.getMessage())
                                .toString());
                    }

                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        int statusCode = response.status;
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            logAnalytics("Crash event successfully sent");

                            removeStoredEvent(event);
                        } else {
                            logAnalytics("Crash event sending failed with code : " + statusCode);
                        }
                    }
                });
    }

    /**
     * Drops queued events without sending them; their stored copies remain, so sendStoredEvents
     * can still deliver them.
     */
    public void clearQueue() {
        eventQueue.drainEvents(); // clear queue
    }

    public boolean isQueueEmpty() {
        return eventQueue.isEmpty();
    }
}

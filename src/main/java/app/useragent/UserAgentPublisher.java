/*
 * Builds a user-agent string as space-separated name/version pairs. The pairs from the
 * constructor's set are formatted once. The pairs in the shared controller's set are formatted
 * again on each call and appended after them.
 */
package app.useragent;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds a user-agent string from the registered heart beat infos.
 */
public class UserAgentPublisher implements HeartBeatProvider {
    public final String heartBeatString;
    public final HeartBeatController controller;

    public UserAgentPublisher(Set<HeartBeatInfo> heartBeatInfoSet, HeartBeatController heartBeatController) {
        // Formatted once here, so later changes to heartBeatInfoSet are not reflected in this
        // prefix.
        this.heartBeatString = formatHeartBeats(heartBeatInfoSet);
        this.controller = heartBeatController;
    }

    /**
     * Entries are joined in the set's iteration order, for example {a/1, b/2} becomes "a/1 b/2".
     * An empty set gives "".
     */
    public static String formatHeartBeats(Set<HeartBeatInfo> heartBeats) {

        StringBuilder stringBuilder = new StringBuilder();

        Iterator<HeartBeatInfo> iterator = heartBeats.iterator();
        while (iterator.hasNext()) {
            HeartBeatInfo heartBeat = iterator.next();
            stringBuilder.append(heartBeat.getName());
            stringBuilder.append('/');
            stringBuilder.append(heartBeat.getVersion());

            // The separator is written only between entries, so the result has no trailing space.
            if (iterator.hasNext()) {
                stringBuilder.append((char) 32);
            }
        }

        return stringBuilder.toString();
    }

    @Override
    public String getUserAgent() {
        Set frozenHeartBeats;
        // Only the emptiness check uses this wrapper. An empty controller set returns the prefix
        // unchanged.
        synchronized (controller.heartBeatInfos) {
            frozenHeartBeats = Collections.unmodifiableSet(controller.heartBeatInfos);
        }
        if (frozenHeartBeats.isEmpty()) {
            return heartBeatString;
        } else {
            Set currentHeartBeats;
            // Copies the live set while holding its lock, so formatting iterates a private
            // snapshot rather than the shared set.
            synchronized (controller.heartBeatInfos) {
                currentHeartBeats = Collections.unmodifiableSet(new LinkedHashSet<>(controller.heartBeatInfos));
            }
            // For example, a prefix "a/1" with controller entries {x/2} gives "a/1 x/2".
            return heartBeatString + (char) 32 + formatHeartBeats(currentHeartBeats);
        }
    }
}

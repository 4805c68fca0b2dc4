/*
 * Returns a stable id: the one already stored in PrefsStore if present, otherwise a new random
 * UUID that is stored so later calls reuse it; getSessionId returns null until
 * loadOrCreateSessionId runs.
 */
package is.leap.android.creator.managers;

import java.util.UUID;

import is.leap.android.creator.PrefsStore;

public class SessionIdProvider {
    private String sessionId;

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String loadOrCreateSessionId() {
        String id = PrefsStore.getInstance().getUniqueId();
        if (id != null) {
            setSessionId(id);
            return id;
        }

        String uuid = UUID.randomUUID().toString();
        setSessionId(uuid);
        PrefsStore.getInstance().setUniqueId(uuid);
        return uuid;
    }

    public String getSessionId() {
        return this.sessionId;
    }

}

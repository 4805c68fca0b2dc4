/*
 * Contract for fetching and caching app config: results come back through ConfigCallback, and the
 * setters hold deployment and discovery state, which reset clears.
 */
package is.leap.android.core.data.config;

public interface ConfigStore {
    interface ConfigCallback {
        void onRequestFailed(int httpCode);
        void onConfigReady(boolean hasDiscovery, String configMode);
        void onConfigUpdated();
    }

    void fetchConfig(ConfigCallback cb);
    void setDeploymentId(String id);
    void setInDiscovery(boolean inDiscovery);
    boolean isDeploymentCached();
    boolean isInDiscovery();
    String getDeploymentId();
    void reset();
}

/*
 * Fetches the app configuration over HTTP and applies it to LeapCoreCache. It also stores the
 * configuration in shared preferences under "leap_configuration" and falls back to that stored
 * copy when the host cannot be resolved or the server answers 304. fetchConfig sends a PUT whose
 * body is the collected user properties and whose headers may carry the deployment id. The
 * response callback reaches the private handlers through the static entry points at the bottom.
 * deploymentId, hasDeploymentOverride and inDiscovery are per-instance state that reset clears,
 * and a set deployment id changes both the request header and how a fetched payload is cached.
 */
package is.leap.android.core.data.config;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.DataPayload;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.OdinApi;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.StringUtils;
import is.leap.android.core.util.JsonUtils;

import leap.core.PreferencesHolder;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepository extends OdinApi implements ConfigStore {
    private final ThreadExecutor executor;
    private String deploymentId = null;
    private boolean inDiscovery;
    /**
     * Set by setDeploymentId; while it is true, OK responses skip saveConfigHeaders.
     */
    private boolean hasDeploymentOverride = false;

    public ConfigRepository(ThreadExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void fetchConfig(ConfigCallback cb) {
        // The headers and body are built at call time, so a deploymentId set after this call only
        // affects the next fetch.
        new Http.Request("PUT")
                .url(this.getConfigUrl())
                .enableLog(LeapCoreCache.isLogEnabled)
                .header(this.getConfigRequestHeaders()).body(this.buildBody())
                .execute(executor, new Http.HttpCb() {
                    @Override
                    public void onFailure(Http.Request request, Http.Response response, Exception e) {
                        // An unresolvable host is treated as offline, and the stored config is
                        // used instead of reporting a failure. Any other failure that has no
                        // response is reported as 400.
                        if (e instanceof UnknownHostException) {
                            fallBackToCache(ConfigRepository.this, cb);
                        } else if (response == null) {
                            cb.onRequestFailed(HttpURLConnection.HTTP_BAD_REQUEST);
                        } else {
                            cb.onRequestFailed(response.status);
                        }
                    }

                    @Override
                    public void onResponse(Http.Request request, Http.Response response) {
                        // 200 applies and caches the new payload, and 304 reuses the stored one.
                        // Every other status, including other 2xx codes, is reported as a failure
                        // with that code.
                        switch (response.status) {
                            case HttpURLConnection.HTTP_OK:
                                handleResponse(ConfigRepository.this, response, cb);
                                break;
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                notifyNotModified(ConfigRepository.this, cb);
                                break;
                            default:
                                cb.onRequestFailed(response.status);
                                break;
                        }
                    }
                });
    }

    /**
     * The callback is told before LeapCoreCache changes, so during onConfigReady the cache still
     * holds the previous config. A null payload or a null parsed config returns without calling
     * the callback.
     */
    private void applyConfig(DataPayload payload, ConfigCallback cb) {
        if (payload == null) return;
        AppConfig config = payload.parseConfigs();
        if (config == null) return;

        LeapCoreCache.selectedLanguage = payload.getParams();

        // A link config is merged into the existing cache and is always reported with hasDiscovery
        // false. Any other config replaces the cache and reports whether some project is in use.
        if (config.isLink()) {
            if (cb != null) {
                cb.onConfigReady(false, "LINK");
            }
            LeapCoreCache.mergeConfig(config);
        } else {
            boolean hasDiscovery = hasDiscoveryEntries(config);
            if (cb != null) {
                cb.onConfigReady(hasDiscovery, "DEFAULT");
            }
            LeapCoreCache.replaceConfig(config);
        }
    }

    @Override
    public void setDeploymentId(String id) {
        this.deploymentId = id;
        // Once set, the id adds the deployment header to requests and makes OK responses merge
        // into the stored config instead of overwriting it.
        this.hasDeploymentOverride = true;
    }

    @Override
    public void setInDiscovery(boolean discovery) {
        this.inDiscovery = discovery;
    }

    @Override
    public boolean isDeploymentCached() {
        // False for a null or empty id; otherwise true once the id is in
        // LeapCoreCache.cachedDeploymentIds, which recordDeploymentId fills after a merged save.
        return isDeploymentRecorded(deploymentId);
    }

    @Override
    public boolean isInDiscovery() {
        return inDiscovery;
    }

    @Override
    public String getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void reset() {
        hasDeploymentOverride = false;
        deploymentId = null;
        inDiscovery = false;
    }

    /**
     * Example: for entries {a: null, b: inUse false, c: inUse true} this returns true on reaching
     * c. A map holding only null or unused entries returns false.
     */
    private boolean hasDiscoveryEntries(AppConfig config) {
        Map<String, ProjectParameters> params = config.projectParameters;
        if (params == null || params.isEmpty()) return false;

        for (Map.Entry<String, ProjectParameters> entry : config.projectParameters.entrySet()) {
            ProjectParameters pp = entry.getValue();
            if (pp == null) continue;
            if (pp.inUse) {
                    return true;
            }

        }
        return false;
    }

    private void useCachedConfig(ConfigCallback cb) {
        // Needs both a readable stored config and cached sounds for the current audio locale. If
        // either is missing, no callback method runs at all.
        if (failedToApplyCachedConfig()) return;

        String locale = LeapCoreCache.audioLocale;
        // By this point the stored config has already replaced LeapCoreCache's config, even when
        // this check returns early.
        if (!hasCachedSounds(locale, LeapCoreCache.soundsMap)) return;

        if (cb != null) {
            cb.onConfigUpdated();
        }
    }

    private DataPayload loadCachedPayload() throws JSONException {
        PreferencesHolder prefs = LeapCoreInternal.getSharedPref();
        JSONObject json = prefs.parseJson(prefs.getString(prefs.leapPrefs, "leap_configuration", null));
        if (json == null) return null;
        return DataPayload.parse(json);
    }

    /**
     * Unlike useCachedConfig, a 304 needs only a readable stored config, not cached sounds.
     */
    private void notifyIfCacheValid(ConfigCallback cb) {
        if (failedToApplyCachedConfig()) return;
        if (cb != null) {
            cb.onConfigUpdated();
        }
    }

    /**
     * Loads the cached config into {@link LeapCoreCache}.
     * Returns true when no usable cached config exists.
     */
    private boolean failedToApplyCachedConfig() {
        DataPayload dataPayload;
        try {
            dataPayload = loadCachedPayload();
        } catch (JSONException e) {
            LeapLogger.logCore("JSON Exception : Invalid Cache config");
            dataPayload = null;
        }
        if (dataPayload == null) return true;

        AppConfig config = dataPayload.parseConfigs();
        if (config == null) return true;

        // The stored config replaces, rather than merges into, whatever LeapCoreCache holds.
        LeapCoreCache.replaceConfig(config);
        return false;
    }

    private void handleConfigOkResponse(Http.Response response, final ConfigCallback cb) {
        try {
            Map<String, List<String>> headers = response.respHeaders;

            if (!hasDeploymentOverride) {
                saveConfigHeaders(headers);
            }

            boolean isCompressed = isConfigCompressed(headers);
            JSONObject root = response.asJSONObject();

            DataPayload dataPayload = DataPayload.parse(root);
            dataPayload.setCompressed(isCompressed);

            applyConfig(dataPayload, cb);

            // With a deployment id, the new payload is merged with the stored one and the id is
            // recorded. Without one, the stored config is overwritten by this payload alone.
            if (!StringUtils.isNullOrEmpty(deploymentId)) {
                DataPayload existing = loadCachedPayload();
                PreferencesHolder prefs = LeapCoreInternal.getSharedPref();
                String merged = DataPayload.mergeAndSerialize(existing, dataPayload).toString();
                prefs.leapEditor.putString("leap_configuration", merged).apply();
                recordDeploymentId();
            } else {
                PreferencesHolder prefs = LeapCoreInternal.getSharedPref();
                String toCache = DataPayload.toJson(dataPayload).toString();
                prefs.leapEditor.putString("leap_configuration", toCache).apply();
            }

            // If any step above throws, the exception is only logged and this call does not run.
            cb.onConfigUpdated();
        } catch (JSONException e) {
            LeapLogger.logConfigQuiet("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            LeapLogger.logConfigError("handleConfigOkResponse() : Invalid config", e);
        }
    }

    private boolean isDeploymentRecorded(String id) {
        if (StringUtils.isNullOrEmpty(id)) return false;
        return LeapCoreCache.cachedDeploymentIds.contains(id);
    }

    private Map<String, String> getConfigRequestHeaders() {
        // Example: deploymentId "d1" gives the header value ["d1"], with the id in literal quotes,
        // because Arrays.toString wraps the single quoted element in brackets. Only in this branch
        // is true passed to buildRequestHeaders.
        if (StringUtils.isNullOrEmpty(deploymentId)) {
            return buildRequestHeaders(null, false);
        } else {
            Map<String, String> header = buildRequestHeaders(null, true);
            String deployHeaderName = "x-jiny-deployment-ids";
            String deployHeaderVal = Arrays.toString(new String[]{"\"" + deploymentId + "\""});
            header.put(deployHeaderName, deployHeaderVal);
            return header;
        }
    }

    /**
     * Each later putAll overwrites earlier values for the same key. So for a repeated key, a
     * custom long property wins over a custom string property, which wins over string metrics,
     * which win over time metrics. updateLastSession runs before any map is copied.
     */
    public static Map<String, Object> collectUserProperties() {
        Map<String, Object> all = new HashMap<>();
        LeapCoreCache.updateLastSession();
        all.putAll(LeapCoreCache.timeMetrics);
        all.putAll(LeapCoreCache.stringMetrics);
        all.putAll(LeapCoreCache.customUsrStrProperties);
        all.putAll(LeapCoreCache.customUsrLongProperties);
        return all;
    }

    /**
     * If the map cannot be converted, the exception is dropped and null is returned as the body.
     */
    private JSONObject buildBody() {
        JSONObject bodyJson = null;
        try {
            bodyJson = JsonUtils.mapToJsonObject(collectUserProperties());
        } catch (JSONException ignored) {}
        return bodyJson;
    }

    private void recordDeploymentId() {
        // Called only after a merged payload has been written, so isDeploymentCached then returns
        // true for this id.
        LeapCoreCache.cachedDeploymentIds.add(deploymentId);
    }

    // Entry points used by the request callback
    public static void fallBackToCache(ConfigRepository repository, final ConfigCallback cb) {
        repository.useCachedConfig(cb);
    }

    public static void handleResponse(ConfigRepository repository, Http.Response response, ConfigCallback cb) {
        repository.handleConfigOkResponse(response, cb);
    }

    public static void notifyNotModified(ConfigRepository repository, ConfigCallback cb) {
        repository.notifyIfCacheValid(cb);
    }
}

/*
 * Supplies URLs and request headers for backend calls, and stores selected config response headers
 * in preferences for reuse. URLs use a fixed base unless flags in DataInitializer switch to stored
 * strings. buildRequestHeaders layers base, language, device, custom and saved config headers, and
 * each later layer overwrites earlier keys. saveConfigHeaders must have stored headers before
 * loadConfigHeaders returns anything. hasCachedSounds checks that the sound files listed for a
 * locale exist on disk.
 */
package is.leap.android.core.networking;

import leap.core.PreferencesHolder;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.c.DeviceInfo;
import is.leap.android.core.data.DataInitializer;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OdinApi builds the request headers and URLs for the backend API,
 * caches config response headers and checks for downloaded sound files.
 */
public abstract class OdinApi {
    public String getAnalyticsUrl() {
        return buildUrl("odin/api/v1/analytics");
    }

    /*
     * <p>
     *  Returns the URL to fetch the config from, or the routed config URL when routing is active.
     * </p>
     */
    public String getConfigUrl() {
        // When both flags are set, the stored string is returned as the whole URL, with no path
        // appended.
        String langUrl = DataInitializer.lastLocale;
        if (DataInitializer.configLoaded && DataInitializer.flowsLoaded) {
            LeapLogger.logCore("Router Active: Config Url: " + langUrl);
            return langUrl;
        }

        return buildUrl("odin/api/v1/config/fetch");
    }

    public String getExceptionUrl() {
        return buildUrl("odin/api/v1/exception");
    }

    private String buildUrl(String api) {
        String baseUrl = "https://api.example/";
        if (DataInitializer.configLoaded && DataInitializer.soundsLoaded) {
            baseUrl = DataInitializer.lastLanguage;
            LeapLogger.logCore("Router Active : BaseUrl: " + baseUrl + " :API: " + api);
        }
        return baseUrl + api;
    }

    public void saveConfigHeaders(Map<String, List<String>> headers) {
        // Leaves the previously stored headers untouched when there is nothing to save.
        if (headers == null || headers.isEmpty()) {
            return;
        }

        JSONObject json = new JSONObject();
        for (String key : headers.keySet()) {
            // startsWith is case-sensitive, so only names sent with this exact lowercase prefix
            // are kept.
            if (!key.startsWith("x-jiny")) {
                continue;
            }

            // Keeps only the first value of each header; JSONObject.put with a null value stores
            // nothing for that key.
            String value = getHeaderValue(headers, key);
            try {
                json.put(key, value);
            } catch (JSONException ex) {
                // do nothing
            }
        }
        PreferencesHolder preferencesHolder = PreferencesHolder.getInstance();
        // Replaces the stored object on every call, even with an empty one when no header matched.
        preferencesHolder.putJson(preferencesHolder.leapEditor, "config_response_headers", json);
    }

    /**
     * Returns the first value for key, or null when the key is absent or its list is empty; lookup
     * follows the map's own key comparison.
     */
    private String getHeaderValue(Map<String, List<String>> headers, String key) {
        List<String> values;
        String value = null;

        values = headers.get(key);
        if (values != null && values.size() >= 1) {
            value = values.get(0);
        }

        return value;
    }

    /**
     * Returns a new map each call, empty when nothing is stored or the stored JSON cannot be read.
     */
    private Map<String, String> loadConfigHeaders() {
        PreferencesHolder preferencesHolder = PreferencesHolder.getInstance();
        String configHeader = preferencesHolder.getString(preferencesHolder.leapPrefs, "config_response_headers", null);
        JSONObject headerObject = preferencesHolder.parseJson(configHeader);
        if (headerObject != null) {
            try {
                return JsonUtils.getAllStrings(headerObject);
            } catch (JSONException ex) {
                // do nothing
            }
        }

        return new HashMap<>();
    }

    /*
    Skips headers with a null or empty value.
     */
    private Map<String, String> getDeviceHeaders() {
        DeviceInfo info = LeapCoreCache.deviceInfo;
        Map<String, String> headers = new HashMap<>();
        // A missing DeviceInfo yields no device headers rather than an error.
        if (info == null) {
            return headers;
        }

        String device = info.device;
        if (device != null && !device.isEmpty()) {
            headers.put("x-device", device);
        }

        String apiLevel = info.apiLevel;
        if (apiLevel != null && !apiLevel.isEmpty()) {
            headers.put("x-api-level", apiLevel);
        }

        String lastUpdateTime = info.lastUpdated;
        if (lastUpdateTime != null && !lastUpdateTime.isEmpty()) {
            headers.put("x-app-last-updated", lastUpdateTime);
        }

        String firstInstallTime = info.firstInstalled;
        if (firstInstallTime != null && !firstInstallTime.isEmpty()) {
            headers.put("x-app-first-installed", firstInstallTime);
        }

        return headers;
    }

    private Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Put even when apiKey is null, unlike the optional headers below that are skipped when
        // null or empty.
        headers.put("x-jiny-client-id", LeapCoreCache.apiKey);

        DeviceInfo info = LeapCoreCache.deviceInfo;
        if (info != null) {
            String versionCode = info.versionCode;
            if (versionCode != null && !versionCode.isEmpty()) {
                headers.put("x-app-version-code", versionCode);
            }

            String versionName = info.versionName;
            if (versionName != null && !versionName.isEmpty()) {
                headers.put("x-app-version-name", versionName);
            }
        }

        String sdkVersionName = "1.0.5";
        headers.put("x-jiny-sdk-version-name", sdkVersionName);

        String currentScreen = LeapCoreCache.currentScreen;
        if (currentScreen != null && !currentScreen.isEmpty()) {
            headers.put("x-pilot-config-version", currentScreen);
        }

        String leapId = LeapCoreCache.leapId;
        if (leapId != null && !leapId.isEmpty()) {
            headers.put("x-leap-id", leapId);
        }

        String sessionId = LeapCoreCache.generatedId;
        if (sessionId != null && !sessionId.isEmpty()) {
            headers.put("x-session-id", sessionId);
        }

        return headers;
    }

    /**
     * A minimal header set with no device, language or saved config headers.
     */
    public Map<String, String> buildHeaders(String apiKey, String leapId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-jiny-client-id", apiKey);
        headers.put("x-leap-id", leapId);
        return headers;
    }

    public Map<String, String> buildRequestHeaders(Map<String, String> customHeaders, boolean withoutConfigHeaders) {
        Map<String, String> headers = getBaseHeaders();
        // Set before the custom headers are merged, so a caller can override it.
        headers.put("x-config-compressed", "true");

        List<LeapLanguage> languages = LeapCoreCache.languages;
        if (languages != null && !languages.isEmpty()) {
            // Only the first language in the cached list is sent.
            String locale = languages.get(0).locale;
            if (locale != null && !locale.isEmpty()) {
                headers.put("x-jiny-user-language", locale);
            }
        }

        headers.putAll(getDeviceHeaders());

        if (customHeaders == null) {
            customHeaders = new HashMap<>();
        }

        // Saved config headers are written into the caller's customHeaders map itself, and they
        // replace custom entries with the same key.
        if (!withoutConfigHeaders) {
            Map<String, String> configHeaders = loadConfigHeaders();
            customHeaders.putAll(configHeaders);
        }

        // Applied last, so custom and config headers win over every base and device header.
        headers.putAll(customHeaders);

        return headers;
    }

    /**
     * containsKey and the value lookup follow the map's own key comparison. Boolean.parseBoolean
     * accepts only "true" in any case, so "TRUE" gives true and "yes" gives false.
     */
    public boolean isConfigCompressed(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        if (!headers.containsKey("x-config-compressed")) {
            return false;
        }

        String value = getHeaderValue(headers, "x-config-compressed");
        return value != null && !value.isEmpty() && Boolean.parseBoolean(value);
    }

    public boolean hasCachedSounds(String localeKey, Map<String, List<SoundInfo>> cache) {
        // A locale with no entry yields null sounds, which hasSoundFiles treats as not cached.
        List<SoundInfo> sounds = cache.get(localeKey);
        String path = FileUtils.getLeapFolder();
        return hasSoundFiles(path, sounds);
    }

    /**
     * Returns false if the folder is missing or the list is null or empty. Null entries and
     * entries without a path are skipped, so a list holding only null entries returns true.
     * Otherwise true only when every listed path exists.
     */
    private boolean hasSoundFiles(String path, List<SoundInfo> sounds) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        if (sounds == null || sounds.isEmpty()) {
            return false;
        }

        for (SoundInfo sound : sounds) {
            if (sound == null) {
                continue;
            }

            String fileUriPath = sound.fileUriPath;
            if (fileUriPath != null && !fileUriPath.isEmpty()) {
                File soundFile = new File(fileUriPath);
                if (!soundFile.exists()) {
                    return false;
                }
            }
        }

        return true;
    }
}

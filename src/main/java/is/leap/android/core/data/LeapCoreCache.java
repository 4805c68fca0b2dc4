/*
 * Holds the SDK's process-wide state in static fields: the loaded configuration (discoveries,
 * assists, flows, identifiers, icon settings, languages, sounds), per-discovery display counters
 * and flags, session metrics, custom user properties and the current WebView. initWithApiKey
 * restores identity, language and session values from preferences. The first replaceConfig
 * installs a configuration, loads stored counters and language, maps content files and marks the
 * config as loaded, so later mergeConfig calls append to it instead of replacing it. Counter and
 * flag setters update an in-memory sparse array and the matching preference key together, so
 * values survive restarts. reset clears in-memory state only, while clearUserData clears the
 * property preferences and the metric maps.
 */
package is.leap.android.core.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import leap.core.PreferencesHolder;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.c.DeviceInfo;
import is.leap.android.core.contextdetection.webview.AnchorTouchBridge;
import is.leap.android.core.data.model.CachedView;
import is.leap.android.core.data.model.ContentSource;
import is.leap.android.core.data.model.AppConfig;
import is.leap.android.core.data.model.DomElement;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.IdParams;
import is.leap.android.core.data.model.LanguageConfig;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.data.model.NativeIdentifier;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.ContentDownloadHelper;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapCoreCache {
    public static boolean isLeapEnabled = true;
    public static boolean isConfigured;
    public static boolean isInitializing;
    public static boolean isPreviewModeON;
    public static boolean isLoggingEnabled;
    public static String packageName;
    public static String apiKey;
    public static String leapId;
    /**
     * Set to -1 by reset.
     */
    public static int lastSelectedId;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Filled from the "language_selected" preference by loadPreferences and loadLanguage, and by
     * setLanguageSelected; reset sets it to null.
     */
    public static String audioLocale;

    /**
     * loadLanguage sets this to defaultLanguage, which is either the selected language's locale or
     * the literal fallback.
     */
    public static String currentLanguage;
    /**
     * replaceConfig swaps in the config's list when the config has one, and mergeConfig appends to
     * it; loadDiscoveryFrequencies walks it to restore counters.
     */
    public static List<LeapFlowDiscovery> discoveryList = new ArrayList<>();
    /**
     * Searched linearly by getFlow; reset empties it in place but keeps the instance.
     */
    private static List<Flow> flows = new ArrayList<>();
    public static List<LeapAssist> assistList;
    public static List<LeapAssist> webAssistList;
    public static Map<String, NativeIdentifier> nativeIdentifiers = new HashMap<>();
    /**
     * Screen (activity) name to identifier key to identifier, built by indexNativeIdentifiers;
     * buckets are extended across calls, not replaced.
     */
    public static Map<String, Map<String, NativeIdentifier>> nativeIdentifiersByScreen = new HashMap<>();
    public static Map<String, DomElement> webIdentifiers = new HashMap<>();
    /**
     * Keyed by element id and read by getView, isViewMissing and isViewHidden.
     */
    public static Map<String, CachedView> viewMap = new HashMap<>();
    public static LanguageConfig selectedLanguage;
    public static boolean isLogEnabled = true;
    public static String generatedId;
    public static Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
    public static String defaultLanguage = "ang";
    public static Map<String, Map<String, Integer>> fileDownloadStatusMap = new HashMap<>();
    public static Map<String, Integer> contextAliasDownloadStatus = new HashMap<>();
    /**
     * Maps each content entry exactly as written in the config to its local file path; filled by
     * cacheRemoteFiles.
     */
    public static Map<String, String> localFileMap = new HashMap<>();
    /**
     * Maps each resolved download URL to the same local path that localFileMap gives for that
     * entry.
     */
    public static Map<String, String> remoteUrlMap = new HashMap<>();
    public static String baseUrl;
    public static List<LeapLanguage> languages;

    /**
     * Per-discovery counters. A stored -1 means the counter was reset or never written, and
     * SparseIntArray.get returns 0 for absent keys; the getters report both cases as 0.
     */
    private static final SparseIntArray appFrequencyCounts = new SparseIntArray();
    private static final SparseIntArray sessionFrequencyCounts = new SparseIntArray();
    private static final SparseIntArray dismissedByUserCounts = new SparseIntArray();
    /**
     * Public, with no preference key written for it here; reset clears it.
     */
    public static SparseBooleanArray sessionCountedFlags = new SparseBooleanArray();
    /**
     * These two flag arrays are restored from preferences in loadPreferences and written through
     * setFlag with the project id as text.
     */
    private static SparseBooleanArray dismissedByUserFlags = new SparseBooleanArray();
    private static SparseBooleanArray flowCompletedFlags = new SparseBooleanArray();
    public static String sdkVersion = "1.0.5";

    /**
     * loadDisabledProjects sets this to null when its preference store is empty, so readers check
     * for null first.
     */
    private static Set<Integer> disabledProjectIds = new HashSet<>();
    public static List<IdParams> webViewList;
    public static AnchorTouchBridge jsBridge;
    public static String currentScreen;
    public static Map<String, IconSetting> iconSettingMap;
    public static DeviceInfo deviceInfo;
    private static LeapElementActionCallbacks elementActionCallbacks;
    public static boolean isLanguageNotSelected = true;
    public static String auiSdkVersion;
    /**
     * Epoch milliseconds saved by saveLastSessionTime, or -1 when no value has been stored.
     */
    public static long lastSessionTime;
    /**
     * Restored from preferences and raised by one on each updateSessionData call.
     */
    private static int sessionCount;
    private static long totalTimeSpent;
    /**
     * Both dates are set only by initDeviceInfo, and only when package info is available;
     * updateTimeMetrics reads them through secondsSince.
     */
    private static Date firstInstallDate;
    private static Date lastUpdateDate;
    public static IconSetting currentIconSetting;
    /**
     * Stays -1 until the first updateTimeMetrics call stores the current time.
     */
    private static long firstSessionTime;
    private static String deviceLanguageCode;
    private static String deviceLanguage;
    public static Set<String> cachedDeploymentIds = new HashSet<>();
    /**
     * Decides whether mergeConfig replaces or appends; replaceConfig sets it last and reset clears
     * it.
     */
    private static boolean isConfigLoaded = false;
    /**
     * Keys are built by buildDiscoveryKey from a type prefix and a project id; findIdByPrefix
     * expects the numeric id to follow the prefix.
     */
    public static Map<String, ProjectParameters> discoveryMap;
    /**
     * Numeric metrics in seconds, plus sessionCount, filled by updateTimeMetrics,
     * updateSessionData and addTotalTimeSpent.
     */
    public static Map<String, Long> timeMetrics = new HashMap<>();
    public static Map<String, String> stringMetrics = new HashMap<>();
    /**
     * Split by value type: Long values and Date ages go to the long map, everything else as text
     * to the string map.
     */
    public static Map<String, String> customUsrStrProperties = new HashMap<>();
    public static Map<String, Long> customUsrLongProperties = new HashMap<>();
    public static Map<String, String> defaultAccessibilityText;
    public static int fallbackId;
    /**
     * Read from the WebView on the main thread by setWebView; reset sets it to -1.
     */
    public static float webViewScale;
    /**
     * Held weakly, so the cache does not keep the WebView reachable on its own; getWebView returns
     * null once it is collected.
     */
    public static WeakReference<WebView> webViewRef;

    public static LeapElementActionCallbacks getLeapEventActionListener() {
        return elementActionCallbacks;
    }

    /**
     * Clears everything written through propertyEditor, meaning session metrics and custom user
     * properties. Keys written through leapEditor, such as the id, the language and the counters,
     * are kept.
     */
    private static void clearPrefs(){
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.propertyEditor.clear().apply();
    }

    /**
     * Saves custom user properties to SharedPreferences by merging them with
     * the existing data. The merged result is stored as a single JSON string
     * under the key `leap_custom_user_properties`.
     *
     * @param values A map containing the new key-value pairs to be saved.
     */
    private static void saveCustomUserProperties(Map<String, Object> values) {
        // Loads the stored JSON first, so properties saved by earlier calls stay in the result
        // alongside the new values.
        final JSONObject original = loadCustomUserProperties();
        String updatedJsonString = JsonUtils.mergeJsonWithMap(original, values);
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.propertyEditor.putString("leap_custom_user_properties", updatedJsonString).apply();
    }

    /**
     * Loads previously saved custom user properties from SharedPreferences.
     * The data is retrieved as a JSON string and parsed back into a JSONObject.
     *
     * @return A JSONObject containing all saved custom user properties.
     */
    private static JSONObject loadCustomUserProperties() {
        PreferencesHolder sharedPref = PreferencesHolder.getInstance();
        // Null when nothing has been saved yet; the parser gets that null as input.
        String customUserStr = sharedPref.getString(sharedPref.propertyPrefs, "leap_custom_user_properties", null);
        return JsonUtils.parseJsonObject(customUserStr);
    }

    /**
     * getDismissedCount turns a stored -1 or a missing entry into 0, so after a reset the next
     * dismissal stores 1. The key matches the one loadDiscoveryFrequencies reads back.
     */
    public static void incrementDismissedByUser(int id) {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        int dismissedCount = getDismissedCount(id) + 1;
        dismissedByUserCounts.put(id, dismissedCount);
        String key = "n_dismissed_by_user_" + id;
        sharedPref.putInt(sharedPref.leapEditor, key, dismissedCount);
    }

    /**
     * Called from replaceConfig after selectedLanguage has been made non-null, so there
     * defaultLanguage becomes the selected locale.
     */
    private static void loadLanguage() {
        defaultLanguage = "ang";
        if (selectedLanguage != null)
            defaultLanguage = selectedLanguage.locale;

        PreferencesHolder sharedPref = PreferencesHolder.getInstance();
        String language = sharedPref.getString(sharedPref.leapPrefs, "language_selected", null);
        // A stored language overrides audioLocale only when present; otherwise the current value
        // stays.
        if(language != null)
            audioLocale = language;
        currentLanguage = defaultLanguage;
    }

    /**
     * For each discovery, restores only the counters whose cap in flowTerminationFrequency is not
     * -1. A cap of -1 means that kind of limit is not tracked, so its counter is not loaded. A
     * missing preference reads as -1, which the getters report as 0.
     */
    private static void loadDiscoveryFrequencies() {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();

        if (discoveryList != null) {
            for (LeapFlowDiscovery element : discoveryList) {

                if (element.flowTerminationFrequency != null && element.flowTerminationFrequency.flowCompletionCount != -1) {
                    String appKey = "discovery_per_app_frequency_" + element.id;
                    int counter = sharedPref.getInt(sharedPref.leapPrefs, appKey, -1);
                    appFrequencyCounts.put(element.id, counter);
                }

                if (element.flowTerminationFrequency != null && element.flowTerminationFrequency.sessionCount != -1) {
                    String appKey = "n_session_frequency_" + element.id;
                    int counter = sharedPref.getInt(sharedPref.leapPrefs, appKey, -1);
                    sessionFrequencyCounts.put(element.id, counter);
                }

                if (element.flowTerminationFrequency != null && element.flowTerminationFrequency.dismissCount != -1) {
                    String appKey = "n_dismissed_by_user_" + element.id;
                    int counter = sharedPref.getInt(sharedPref.leapPrefs, appKey, -1);
                    dismissedByUserCounts.put(element.id, counter);
                }
            }
        }
    }

    /**
     * Runs from initWithApiKey and returns silently when no preference holder is available.
     * Identity and language come from leapPrefs, and session values come from propertyPrefs.
     */
    private static void loadPreferences() {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        if (sharedPref == null) return;

        leapId = sharedPref.getString(sharedPref.leapPrefs, "leap_id", null);
        audioLocale = sharedPref.getString(sharedPref.leapPrefs, "language_selected", null);

        flowCompletedFlags = sharedPref.loadBooleanArray("flow_completed");
        dismissedByUserFlags = sharedPref.loadBooleanArray("discovery_dismiss_by_user");

        // The -1 default marks the timestamp as never recorded; updateSessionData skips the
        // time-since-last-session metric in that case.
        lastSessionTime = sharedPref.getLong(sharedPref.propertyPrefs, "timeElapsedSinceLastSession", -1);
        sessionCount = sharedPref.getInt(sharedPref.propertyPrefs, "sessionCount", 0);
        deviceLanguage = sharedPref.getString(sharedPref.propertyPrefs, "deviceLanguage", null);

        // -1 here makes updateTimeMetrics treat the next call as the first session.
        firstSessionTime = sharedPref.getLong(sharedPref.propertyPrefs, "timeElapsedSinceFirstSession", -1);
        totalTimeSpent = sharedPref.getLong(sharedPref.propertyPrefs, "totalTimeSpentOnAppInSession", 0);
        deviceLanguageCode = sharedPref.getString(sharedPref.propertyPrefs, "deviceLanguageCode", null);
    }

    /**
     * Collects the value of every entry whose key starts with "project_disabled" as a disabled
     * project id. Each matching value must be stored as an Integer, because any other type makes
     * the cast throw.
     */
    private static void loadDisabledProjects() {
        PreferencesHolder pref = LeapCoreInternal.getSharedPref();
        if (pref == null) return;
        Map<String, ?> all = pref.disabledProjectPrefs.getAll();
        Set<Integer> disabledProjects = null;

        if(all != null && !all.isEmpty()) {
            disabledProjects = new HashSet<>();

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("project_disabled")) {
                    disabledProjects.add((Integer) entry.getValue());
                }
            }
        }

        // Null rather than an empty set when the store has no entries.
        disabledProjectIds = disabledProjects;
    }

    /**
     * Removes the in-memory count and stores -1, so the next load reads it as 0 and the next
     * incrementAppFrequency writes 1.
     */
    public static void resetAppFrequency(int discoveryId) {
        appFrequencyCounts.delete(discoveryId);

        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        String key = "discovery_per_app_frequency_" + discoveryId;
        sharedPref.putInt(sharedPref.leapEditor, key, -1);
    }

    /**
     * Same reset pattern for the dismissal counter: the entry is dropped in memory and -1 is
     * persisted.
     */
    public static void resetDismissedByUser(int discoveryId) {
        dismissedByUserCounts.delete(discoveryId);
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        String key = "n_dismissed_by_user_" + discoveryId;
        sharedPref.putInt(sharedPref.leapEditor, key, -1);
    }

    /**
     * Same reset pattern for the session counter.
     */
    public static void resetSessionFrequency(int discoveryId) {
        sessionFrequencyCounts.delete(discoveryId);
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        String key = "n_session_frequency_" + discoveryId;
        sharedPref.putInt(sharedPref.leapEditor, key, -1);
    }

    /**
     * The flag is set in memory and persisted under the project id, so
     * isDiscoveryDismissedByUserOnce stays true after a restart.
     */
    public static void setDiscoveryDismissedByUser(int projectId) {
        dismissedByUserFlags.put(projectId, true);

        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.setFlag("discovery_dismiss_by_user", String.valueOf(projectId));
    }

    /**
     * Same in-memory and persisted pairing for the completion flag read by isFlowCompletedOnce.
     */
    public static void setFlowCompleted(int projectId) {
        flowCompletedFlags.put(projectId, true);

        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.setFlag("flow_completed", String.valueOf(projectId));
    }

    /**
     * Counts a new session and refreshes every session metric. updateTimeMetrics runs first so
     * first-session and install ages are current. The count is then raised and persisted, device
     * language and id are recorded, and the gap since the previous session is derived from
     * lastSessionTime. lastSessionTime itself is not changed here; saveLastSessionTime does that.
     */
    public static void updateSessionData() {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        if (sharedPref == null) return;

        updateTimeMetrics(sharedPref);

        sessionCount++;
        timeMetrics.put("sessionCount", (long) sessionCount);

        sharedPref.propertyEditor.putInt("sessionCount", sessionCount).apply();

        // Resources.getSystem gives the system-wide configuration, so the locale is the device's
        // locale rather than one set for the app context.
        android.content.res.Configuration config = Resources.getSystem().getConfiguration();
        Locale currentLocale = config.locale;
        deviceLanguage = currentLocale.getLanguage();
        // Display names follow the default locale; for en_US shown in English this yields
        // "English-United States".
        deviceLanguageCode = currentLocale.getDisplayLanguage() + "-" + currentLocale.getDisplayCountry();

        stringMetrics.put("deviceLanguage", deviceLanguage);
        stringMetrics.put("deviceLanguageCode", deviceLanguageCode);

        sharedPref.propertyEditor.putString("deviceLanguage", deviceLanguage).apply();
        sharedPref.propertyEditor.putString("deviceLanguageCode", deviceLanguageCode).apply();

        stringMetrics.put("leapId", leapId);
        sharedPref.leapEditor.putString("leap_id", leapId).apply();

        // Example: lastSessionTime 1,000,000 ms and now 1,090,000 ms gives 90,000 ms, which is
        // stored as 90 seconds.
        if (lastSessionTime != -1) {
            long timeSinceLast = now() - lastSessionTime;
            timeMetrics.put("timeElapsedSinceLastSession", timeSinceLast / 1000);
        }
    }

    /**
     * Save the last session time
     */
    public static void saveLastSessionTime() {
        // The key named timeElapsedSinceLastSession holds this absolute timestamp in milliseconds,
        // and loadPreferences reads it back into lastSessionTime.
        lastSessionTime = now();
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.propertyEditor.putLong("timeElapsedSinceLastSession", lastSessionTime).apply();
    }

    public static void setLanguageSelected(String language) {
        audioLocale = language;
        PreferencesHolder sharedPref = PreferencesHolder.getInstance();
        // Written to the same "language_selected" key that loadPreferences and loadLanguage read.
        sharedPref.leapEditor.putString("language_selected", language).apply();
    }

    /**
     * The running total lives across sessions because it is reloaded from preferences; the unit is
     * whatever callers pass.
     */
    public static void addTotalTimeSpent(long timeSpent) {
        totalTimeSpent += timeSpent;
        timeMetrics.put("totalTimeSpentOnApp", totalTimeSpent);
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        sharedPref.propertyEditor.putLong("totalTimeSpentOnAppInSession", totalTimeSpent).apply();
    }

    /**
     * Like the other increments, a stored -1 is clamped to 0 first, so the first increment after a
     * reset persists 1.
     */
    public static void incrementSessionFrequency(int discoveryId) {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        int session = getSessionCount(discoveryId) + 1;
        sessionFrequencyCounts.put(discoveryId, session);
        String key = "n_session_frequency_" + discoveryId;
        sharedPref.putInt(sharedPref.leapEditor, key, session);
    }

    /**
     * A missing or reset counter counts as 0, so a threshold of 0 always passes and a threshold of
     * 1 needs one increment.
     */
    public static boolean hasSessionFrequencyAtLeast(int discoveryId, int threshold) {
        return getSessionCount(discoveryId) >= threshold;
    }

    /**
     * Missing or negative entries are reported as 0.
     */
    public static int getDismissedCount(int discoveryId) {
        Integer stored = dismissedByUserCounts.get(discoveryId);
        return stored == null || stored < 0 ? 0 : stored;
    }

    /**
     * generatedId is made once and kept across repeated calls until reset clears it. Stored
     * preferences are loaded before preview mode and logging are forced off.
     */
    public static void initWithApiKey(String aApiKey) {
        isLeapEnabled = true;
        if (generatedId == null) {
            generatedId = StringUtils.getRandomUUIDWithoutDash();
        }

        apiKey = aApiKey;
        loadPreferences();

        isPreviewModeON = false;
        isLoggingEnabled = false;
    }

    /**
     * Example: a stored -1 reads as 0, is raised to 1, and 1 goes to both memory and preferences.
     */
    public static void incrementAppFrequency(int discoveryId) {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        int current = getAppFrequency(discoveryId);
        setAppFrequency(discoveryId, ++current);
        String key = "discovery_per_app_frequency_" + discoveryId;
        sharedPref.putInt(sharedPref.leapEditor, key, current);
    }

    /**
     * Returns the first flow with a matching id, or null when none matches or no flows are loaded.
     */
    public static Flow getFlow(int id) {
        if (flows == null) return null;

        for (Flow flow : flows) {
            if (id == flow.id)
                return flow;
        }
        return null;
    }

    public static int getAppFrequency(int discoveryId) {
        Integer stored = appFrequencyCounts.get(discoveryId);
        return stored == null || stored < 0 ? 0 : stored;
    }

    public static int getSessionCount(int discoveryId) {
        Integer stored = sessionFrequencyCounts.get(discoveryId);
        return stored == null || stored < 0 ? 0 : stored;
    }

    public static boolean hasAppFrequencyAtLeast(int discoveryId, int minCount) {
        return getAppFrequency(discoveryId) >= minCount;
    }

    public static boolean hasDismissedAtLeast(int discoveryId, int minCount) {
        return getDismissedCount(discoveryId) >= minCount;
    }

    public static int getAssistId(String code) {
        return findIdByPrefix(code, "assist_");
    }

    public static int getDiscoveryId(String code) {
        return findIdByPrefix(code, "discovery_");
    }

    /**
     * Reverse lookup from a deployment id to a numeric project id. discoveryMap must be non-null,
     * and its entries and their deploymentId must be non-null. Example: key "discovery_42" with
     * prefix "discovery_" splits into "" and "42" and returns 42. Keys whose suffix is not a
     * number are skipped, and -1 is returned when nothing matches. If several keys match, the
     * map's iteration order decides which one is returned.
     */
    public static int findIdByPrefix(String code, String prefix) {
        for (String key : discoveryMap.keySet()) {
            if (key.contains(prefix) && discoveryMap.get(key).deploymentId.equals(code)) {
                try {
                    return Integer.parseInt(key.split(prefix)[1]);
                } catch (NumberFormatException e) {
                    // Ignore parsing exception
                }
            }
        }
        return -1;
    }

    /**
     * Requires initDeviceInfo to have set both dates, since secondsSince dereferences them. It
     * persists the install and update timestamps and their ages in seconds. On the first call
     * firstSessionTime is -1, so it becomes now and the elapsed value is 0; later calls measure
     * from that stored time.
     */
    private static void updateTimeMetrics(PreferencesHolder sharedPref) {
        final String installTime = AppUtils.formatUtcDate(firstInstallDate);

        sharedPref.propertyEditor.putString("firstInstallTimeStamp", installTime).apply();

        long installSeconds = secondsSince(firstInstallDate);

        final String updateTime = AppUtils.formatUtcDate(lastUpdateDate);
        sharedPref.propertyEditor.putString("lastUpdateTimeStamp", updateTime).apply();

        long updateSeconds = secondsSince(lastUpdateDate);

        timeMetrics.put("timeElapsedSinceFirstInstall", installSeconds);
        sharedPref.propertyEditor.putLong("timeElapsedSinceFirstInstall", installSeconds).apply();
        timeMetrics.put("timeElapsedSinceLastUpdate", updateSeconds);
        sharedPref.propertyEditor.putLong("timeElapsedSinceLastUpdate", updateSeconds).apply();

        long currentTime = now();
        if (firstSessionTime == -1) {
            firstSessionTime = currentTime;
            sharedPref.propertyEditor.putLong("timeElapsedSinceFirstSession", currentTime).apply();
        }

        long elapsedSeconds = (currentTime - firstSessionTime) / 1000;
        timeMetrics.put("timeElapsedSinceFirstSession", elapsedSeconds);
        timeMetrics.put("totalTimeSpentOnApp", totalTimeSpent);
    }

    /**
     * Integer division truncates, so 1,999 ms counts as 1 second; a future date gives a negative
     * value.
     */
    private static long secondsSince(Date from) {
        return (now() - from.getTime()) / 1000;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Produces the key format that getDiscovery, setDiscoveryEnabled and findIdByPrefix rely on.
     */
    private static String buildDiscoveryKey(int projectId, boolean isAssist) {
        String prefix = isAssist ? "assist_" : "discovery_";
        return AppConfig.prefixedId(String.valueOf(projectId), prefix);
    }

    /**
     * Returns null when no discovery map is loaded or the key is absent.
     */
    public static ProjectParameters getDiscovery(int projectId, boolean isAssist) {
        if (discoveryMap == null || discoveryMap.isEmpty()) return null;
        String key = buildDiscoveryKey(projectId, isAssist);
        return discoveryMap.get(key);
    }

    private static void setAppFrequency(int discoveryId, Integer frequency) {
        appFrequencyCounts.put(discoveryId, frequency);
    }

    /**
     * A new bridge is made on each call and only the latest one is kept in jsBridge. An object
     * added with addJavascriptInterface is visible to page scripts under the given name only after
     * the page next loads.
     */
    @SuppressLint("AddJavascriptInterface")
    private static void attachJsBridge(WebView wv) {
        AnchorTouchBridge anchorTouchBridge = new AnchorTouchBridge();

        wv.addJavascriptInterface(anchorTouchBridge, "LEAP_JS_EVENTINTERFACE");
        jsBridge = anchorTouchBridge;
    }

    /**
     * Does nothing for an unknown id; otherwise it flips inUse on the stored object and writes it
     * back under the same key.
     */
    public static void setDiscoveryEnabled(int projectId, boolean isAssist, boolean enable) {
        ProjectParameters discovery = getDiscovery(projectId, isAssist);
        if(discovery == null) return;
        discovery.inUse = enable;
        String key = buildDiscoveryKey(projectId, isAssist);
        discoveryMap.put(key, discovery);
    }

    /**
     * versionName starts with the literal SDK value and is replaced by the app's own version name
     * when package info is available. The install and update dates, which updateTimeMetrics needs,
     * are set only in that case.
     */
    public static void initDeviceInfo(Context context) {
        deviceInfo = new DeviceInfo();
        deviceInfo.apiLevel = Build.VERSION.SDK_INT + "";
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.device = Build.DEVICE;
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.versionName = "1.0.5";
        PackageInfo pInfo = AppUtils.getPackageInfo(context);
        if (pInfo != null) {
            firstInstallDate = new Date(pInfo.firstInstallTime);
            stringMetrics.put("firstInstallTimeStamp", AppUtils.formatUtcDate(firstInstallDate));
            deviceInfo.firstInstalled = firstInstallDate.toString();
            lastUpdateDate = new Date(pInfo.lastUpdateTime);
            stringMetrics.put("lastUpdateTimeStamp", AppUtils.formatUtcDate(lastUpdateDate));
            deviceInfo.lastUpdated = lastUpdateDate.toString();
            deviceInfo.versionCode = AppUtils.getVersionCode(pInfo);
            deviceInfo.versionName = pInfo.versionName;
        }
    }

    public static void injectJsBridge(WebView wv) {
        attachJsBridge(wv);
    }

    /**
     * Resolves each content entry to a download URL and a local path under the SDK folder. Entries
     * starting with "https" are used as is; the rest are appended to baseUrl with no separator
     * inserted. The local path uses only the file name, so entries sharing a file name share one
     * path. baseUrl is updated even when the list is empty.
     */
    public static void cacheRemoteFiles(ContentSource platform) {
        if (platform == null) return;

        baseUrl = platform.baseUrl;
        List<String> scripts = platform.content;
        if (scripts == null || scripts.isEmpty()) {
            return;
        }

        for (String script : scripts) {
            if (script == null || script.isEmpty()) continue;
            String fileName = FileUtils.getFileName(script);
            String destPath = FileUtils.getLeapFolder() + "/" + fileName;
            String url = script.startsWith("https") ? script : baseUrl + script;
            remoteUrlMap.put(url, destPath);
            localFileMap.put(script, destPath);
        }
    }

    /**
     * The first call installs the config through replaceConfig. Later calls append lists, so
     * repeated entries are kept twice, while maps overwrite values on equal keys. The list fields
     * and the config's lists must be non-null here. Unlike replaceConfig, this path does not
     * reload disabled projects, language, current icon setting or accessibility text.
     */
    public static void mergeConfig(final AppConfig config) {
        if (config == null) return;

        if(!isConfigLoaded) {
            replaceConfig(config);
            return;
        }

        assistList.addAll(config.assists);
        webAssistList.addAll(config.webAssists);

        if (config.nativeIdentifiers != null) nativeIdentifiers.putAll(config.nativeIdentifiers);

        if (config.webIdentifiers != null) webIdentifiers.putAll(config.webIdentifiers);

        if (config.discoveries != null) discoveryList.addAll(config.discoveries);
        // The merged discoveries' stored counters are loaded too, so their caps continue from them.
        loadDiscoveryFrequencies();

        languages.addAll(config.languages);
        webViewList.addAll(config.webViewList);

        final LocaleSounds localeSounds = config.localeSounds;
        if (localeSounds != null) soundsMap.putAll(localeSounds.sounds);

        flows.addAll(config.flows);
        iconSettingMap.putAll(config.iconSettings);

        ContentSource platform = config.auiContent;
        // cacheRemoteFiles runs before deleteUnusedContent, so the map passed to it already holds
        // this config's files.
        if (platform != null) cacheRemoteFiles(platform);

        FileUtils.deleteUnusedContent(localFileMap);

        discoveryMap.putAll(config.projectParameters);

        // Download referenced content and remove files that are no longer used
        cleanUnusedContent(discoveryList, assistList, webAssistList, flows, iconSettingMap, languages, localFileMap, localeSounds);
    }

    /**
     * Lists and maps are taken by reference from the config, so later merges and reset's in-place
     * clears change the config's own collections. Identifiers and discoveries are kept when the
     * config lacks them. A default language is set before loadLanguage reads its locale.
     * isConfigLoaded is set last.
     */
    public static void replaceConfig(final AppConfig config) {
        if (config == null) return;

        assistList = config.assists;
        webAssistList = config.webAssists;

        if (config.nativeIdentifiers != null) nativeIdentifiers = config.nativeIdentifiers;

        if (config.webIdentifiers != null) webIdentifiers = config.webIdentifiers;

        if (config.discoveries != null) discoveryList = config.discoveries;

        loadDisabledProjects();

        languages = config.languages;
        webViewList = config.webViewList;
        flows = config.flows;

        final LocaleSounds localeSounds = config.localeSounds;
        if (localeSounds != null) soundsMap = localeSounds.sounds;

        iconSettingMap = config.iconSettings;

        if (selectedLanguage == null)
            selectedLanguage = LanguageConfig.createDefault();

        loadDiscoveryFrequencies();
        loadLanguage();

        ContentSource platform = config.auiContent;
        if (platform != null) cacheRemoteFiles(platform);

        currentIconSetting = getDefaultIconSetting();

        discoveryMap = config.projectParameters;
        defaultAccessibilityText = config.defaultAccessibilityText;

        // Download referenced content and remove files that are no longer used
        cleanUnusedContent(discoveryList, assistList, webAssistList, flows, iconSettingMap, languages, localFileMap, localeSounds);

        isConfigLoaded = true;
    }

    /**
     * Uses the first key in the map's iteration order, or a default when the map is null or empty.
     */
    private static IconSetting getDefaultIconSetting() {
        if (iconSettingMap == null || iconSettingMap.isEmpty())
            return IconSetting.createDefault();

        String id = (String) iconSettingMap.keySet().toArray()[0];
        return iconSettingMap.get(id);
    }

    /**
     * Groups identifiers by activityName into nativeIdentifiersByScreen, skipping null entries and
     * entries without a screen name. Example: keys a and b on screen "Main" give {"Main": {a, b}}.
     * A repeated key on the same screen replaces the earlier identifier.
     */
    public static void indexNativeIdentifiers(Map<String, NativeIdentifier> identifiers) {
        if (identifiers == null || identifiers.isEmpty()) return;
        for (String key : identifiers.keySet()) {
            NativeIdentifier nativeIdentifier = identifiers.get(key);
            if (nativeIdentifier == null) continue;
            String screen = nativeIdentifier.activityName;
            if (StringUtils.isNullOrEmpty(screen)) continue;
            Map<String, NativeIdentifier> identifiersPerScreen = nativeIdentifiersByScreen.get(screen);
            if (identifiersPerScreen == null)
                identifiersPerScreen = new HashMap<>();
            identifiersPerScreen.put(key, nativeIdentifier);
            nativeIdentifiersByScreen.put(screen, identifiersPerScreen);
        }
        LeapLogger.logCore(nativeIdentifiersByScreen.toString());
    }

    /**
     * Starts content downloads for each content group first, then runs the file-map and sound
     * cleanup with the same file map and sounds.
     */
    public static void cleanUnusedContent(List<LeapFlowDiscovery> discoveries, List<LeapAssist> assists, List<LeapAssist> webAssists,
                                          List<Flow> flows, Map<String, IconSetting> iconSettings, List<LeapLanguage> languages,
                                          Map<String, String> localFileMap, final LocaleSounds localeSounds) {

        ContentDownloadHelper.downloadDiscoveries(discoveries, iconSettings, localeSounds);
        ContentDownloadHelper.downloadAssists(assists, localeSounds);
        ContentDownloadHelper.downloadAssists(webAssists, localeSounds);
        ContentDownloadHelper.downloadFlows(flows, localeSounds);

        FileUtils.deleteUnusedContent(localFileMap);
        FileUtils.deleteUnusedSounds(languages, localeSounds);
    }

    /**
     * Applies the choice only when exactly one language is given; empty or multiple selections
     * leave it unchanged.
     */
    public static void setLanguageFromList(List<String> languageSelection) {
        if (languageSelection != null && languageSelection.size() == 1)
            setLanguageSelected(languageSelection.get(0));
    }

    /**
     * Classifies each value. Null or empty-text values go to the string map as null, and Long
     * values go to the long map. A Date stores its UTC text under "timeStamp_<key>" and its age in
     * seconds under the key, so a date 90 seconds ago stores 90. Any other value, such as Integer
     * 5, is stored as "5".
     */
    public static void setCustomUserProperties(Map<String, Object> values) {
        if (values == null || values.isEmpty()) return;

        Map<String, Object> longTimestamps = new HashMap<>();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object rawValue = entry.getValue();
            if (rawValue == null || rawValue.toString().isEmpty()) {
                customUsrStrProperties.put(key, null);
                continue;
            }
            if (rawValue instanceof Long) {
                customUsrLongProperties.put(key, (Long) rawValue);
                continue;
            }

            if (rawValue instanceof Date) {
                customUsrStrProperties.put("timeStamp_" + key, AppUtils.formatUtcDate((Date) rawValue));
                long seconds = secondsSince((Date) rawValue);
                customUsrLongProperties.put(key, seconds);
                longTimestamps.put("timeStamp_" + key, AppUtils.formatUtcDate((Date) rawValue));
                continue;
            }

            customUsrStrProperties.put(key, String.valueOf(rawValue));
        }
        // Adds the timestamp entries to the caller's map, so it must be mutable; the persisted
        // JSON then holds the raw values plus those strings.
        values.putAll(longTimestamps);
        saveCustomUserProperties(values);
    }

    /**
     * Reloads all persisted properties and splits them into the long and string maps by value
     * type; a JSON error is only printed.
     */
    public static void sendCustomUserProperties() {
        final JSONObject allProperties = loadCustomUserProperties();
        try {
            JsonUtils.splitLongAndStringValues(allProperties, LeapCoreCache.customUsrLongProperties, LeapCoreCache.customUsrStrProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears property preferences and metric maps. leapPrefs data such as the id, language and
     * counters stays, as do the in-memory counters.
     */
    public static void clearUserData() {
        clearPrefs();
        stringMetrics.clear();
        timeMetrics.clear();
        customUsrStrProperties.clear();
        customUsrLongProperties.clear();
    }

    public static boolean isDiscoveryDismissedByUserOnce(int projectId) {
        Boolean stored = dismissedByUserFlags.get(projectId);
        return stored != null && stored;
    }

    public static boolean isFlowCompletedOnce(int projectId) {
        Boolean stored = flowCompletedFlags.get(projectId);
        return stored != null && stored;
    }

    /**
     * Marks every discovery as not in use, writing each value back under its own key.
     */
    public static void clearDiscoveryFlags() {
        if (discoveryMap == null || discoveryMap.isEmpty()) return;
        Set<Map.Entry<String, ProjectParameters>> entries = discoveryMap.entrySet();
        for (Map.Entry<String, ProjectParameters> entry : entries) {
            ProjectParameters discovery = entry.getValue();
            discovery.inUse = false;
            discoveryMap.put(entry.getKey(), discovery);
        }
    }

    /**
     * Refreshes the time metrics without counting a new session, unlike updateSessionData.
     */
    public static void updateLastSession() {
        PreferencesHolder sharedPref = LeapCoreInternal.getSharedPref();
        if (sharedPref == null) return;

        updateTimeMetrics(sharedPref);
    }

    /**
     * Absent ids report false.
     */
    public static boolean isSessionCounted(int id) {
        Boolean stored = sessionCountedFlags.get(id);
        return stored != null ? stored : false;
    }

    public static void setLeapElementActionCallbacks(LeapElementActionCallbacks listeners) {
        elementActionCallbacks = listeners;
    }

    /**
     * Determines whether a discovery or assist with the specified ID is currently marked as disabled.
     *
     * @param discoveryId The unique identifier of the discovery or assist.
     * @return {@code true} if the discovery is disabled, otherwise {@code false}.
     */
    public static boolean isDiscoveryDisabled(int discoveryId) {
        // -1 is the not-found result of findIdByPrefix, so an unresolved id never counts as
        // disabled.
        if (discoveryId == -1) return false;

        return (disabledProjectIds != null && disabledProjectIds.size() != 0 && disabledProjectIds.contains(discoveryId));
    }

    /**
     * Returns false for null or for the WebView already held; otherwise it swaps the weak
     * reference and returns true. The scale read and the bridge injection are posted to the main
     * thread because WebView calls must run there. The Runnable holds the view strongly until it
     * runs.
     */
    public static boolean setWebView(final WebView webView) {
        if (webView == null) return false;

        if (LeapCoreCache.webViewRef != null && webView.equals(LeapCoreCache.webViewRef.get())) return false;

        if(LeapCoreCache.webViewRef != null)
            LeapCoreCache.webViewRef.clear();

        LeapCoreCache.webViewRef = new WeakReference<>(webView);
        LeapCoreInternal.getAppExecutors().mainThread().post(new Runnable() {
            @Override
            public void run() {
                webViewScale = webView.getScale();
                injectJsBridge(webView);
            }
        });
        return true;
    }

    /**
     * Null when no WebView was set or the held one has been collected.
     */
    public static WebView getWebView() {
        if(webViewRef == null) return null;
        return webViewRef.get();
    }

    /**
     * Clears in-memory state only. Counters, flags and session values stay in preferences and come
     * back on the next loadPreferences or config load. Fields not touched here, such as
     * discoveryMap, deviceInfo, the session metrics and isLeapEnabled, keep their values.
     */
    public static void reset() {
        isPreviewModeON = false;
        isConfigured = false;
        apiKey = null;
        lastSelectedId = -1;
        audioLocale = null;
        currentLanguage = null;
        elementActionCallbacks = null;
        if (flows != null) flows.clear();
        assistList = null;
        webAssistList = null;
        selectedLanguage = null;
        generatedId = null;
        if (nativeIdentifiers != null) nativeIdentifiers.clear();
        if (nativeIdentifiersByScreen != null) nativeIdentifiersByScreen.clear();
        if (webIdentifiers != null) webIdentifiers.clear();
        if (viewMap != null) viewMap.clear();
        if (discoveryList != null) discoveryList.clear();
        webViewRef = null;
        webViewScale = -1;
        isLogEnabled = true;
        currentScreen = null;
        if (soundsMap != null) soundsMap.clear();
        defaultLanguage = "ang";
        if (fileDownloadStatusMap != null) fileDownloadStatusMap.clear();
        if (contextAliasDownloadStatus != null) contextAliasDownloadStatus.clear();
        if (localFileMap != null) localFileMap.clear();
        if (remoteUrlMap != null) remoteUrlMap.clear();
        baseUrl = null;
        languages = null;
        if (appFrequencyCounts != null) appFrequencyCounts.clear();
        if (sessionFrequencyCounts != null) sessionFrequencyCounts.clear();
        if (dismissedByUserCounts != null) dismissedByUserCounts.clear();
        if (sessionCountedFlags != null) sessionCountedFlags.clear();
        if (dismissedByUserFlags != null) dismissedByUserFlags.clear();
        if (flowCompletedFlags != null) flowCompletedFlags.clear();
        if (webViewList != null) webViewList.clear();
        jsBridge = null;
        if (iconSettingMap != null) iconSettingMap.clear();
        currentIconSetting = null;
        if (disabledProjectIds != null) disabledProjectIds.clear();
        isLanguageNotSelected = true;
        isConfigLoaded = false;
        if (cachedDeploymentIds != null) cachedDeploymentIds.clear();
        if (defaultAccessibilityText != null) defaultAccessibilityText.clear();
    }

    /**
     * Returns null for an id that is not cached or not visible; a visible entry may still return a
     * null view.
     */
    public static View getView(String id) {
        CachedView cached = viewMap.get(id);
        if (cached == null || !cached.isVisible()) return null;
        return cached.getView();
    }

    /**
     * Checks whether the cached view is absent, not visible or no longer referenced.
     *
     * @param elementId id of the cached view
     * @return true if the view is missing
     */
    public static boolean isViewMissing(String elementId) {
        // Stricter than isViewHidden: a visible entry whose view reference is null also counts as
        // missing.
        CachedView stored = viewMap.get(elementId);
        if (stored == null) return true;
        boolean hasValidReference = stored.isVisible() && stored.getView() != null;
        return !hasValidReference;
    }

    /**
     * @param elementId id of the cached view
     * @return true if the view is not cached or not visible
     */
    public static boolean isViewHidden(String elementId) {
        // Checks only presence and visibility, not whether the view reference is still set.
        CachedView stored = viewMap.get(elementId);
        if (stored == null) return true;
        return !stored.isVisible();
    }
}

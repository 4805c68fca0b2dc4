/*
 * Turns one config JSON object into an AppConfig holding assists, flows, languages, identifiers,
 * sounds, icon settings and project parameters, and combines several such configs into one.
 * parseWithFlag checks the mandatory keys, then hands each section to its own helper or to the
 * model class's parser. Along the way it splits assists into native and web lists, sets the
 * language option on icon settings of multi-locale discoveries, and keys the project parameters by
 * the first assist or discovery id. merge walks the configs in order: it concatenates some lists,
 * removes duplicate languages and web views, lets later map entries overwrite earlier ones, and
 * leaves sounds and content to their own merge methods.
 */
package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import is.leap.android.core.util.JsStrings;
import is.leap.android.core.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing an app config.
 */
public class AppConfig {

    // JSON config keys
    private static final String LANGUAGES = "languages";
    private static final String SUPPORTED_APP_LOCALES = "supportedAppLocales";
    private static final String LOCALE_SOUNDS = "localeSounds";
    private static final String DISCOVERY_LIST = "discoveryList";
    private static final String NATIVE_IDENTIFIERS = "nativeIdentifiers";
    private static final String WEB_IDENTIFIERS = "webIdentifiers";
    private static final String WEB_VIEW_LIST = "webViewList";
    private static final String AUI_CONTENT = "auiContent";
    private static final String ICON_SETTINGS = "iconSetting";
    private static final String PROJECT_PARAMETERS = "projectParameters";
    private static final String ASSISTS = "assists";
    private static final String FLOWS = "flows";

    private static final String DEFAULT_ACCESSIBILITY_TEXT = "defaultAccessibilityText";


    // App Config
    public final List<Flow> flows;
    /**
     * Holds only assists whose isWeb is false. It is null when the parsed JSON has no assists
     * array, but merge always produces a list here.
     */
    public final List<LeapAssist> assists; // 原生assists
    public final List<LeapLanguage> languages;
    /**
     * After parsing this is never empty, because a missing or empty supportedAppLocales falls back
     * to a one-element list holding "ang". Merging concatenates these lists without removing
     * duplicates.
     */
    public final List<String> supportedLocales;
    public final LocaleSounds localeSounds;
    public final List<LeapFlowDiscovery> discoveries;
    public final Map<String, NativeIdentifier> nativeIdentifiers;
    public final Map<String, DomElement> webIdentifiers;
    public final List<IdParams> webViewList;
    public final ContentSource auiContent;
    /**
     * Keyed by the id string found in the JSON. parseWithFlag looks entries up by discovery id to
     * set the language-option flag.
     */
    public final Map<String, IconSetting> iconSettings;
    /**
     * After parsing this holds at most one entry, keyed by a prefixed assist or discovery id. A
     * merged config can hold several.
     */
    public final Map<String, ProjectParameters> projectParameters;
    public final List<LeapAssist> webAssists; // web的assist

    /**
     * merge lets a later config overwrite an earlier one's text under the same key.
     */
    public final Map<String, String> defaultAccessibilityText;

    /**
     * Stores references only; no list or map is copied, so callers still holding them share them
     * with this config.
     */
    private AppConfig(List<LeapAssist> assists,
                      List<LeapAssist> webAssists, List<Flow> flows, List<LeapLanguage> languages,
                      List<String> supportedLocales,
                      LocaleSounds localeSounds, List<LeapFlowDiscovery> discoveries,
                      Map<String, NativeIdentifier> nativeIdentifiers,
                      Map<String, DomElement> webIdentifiers, List<IdParams> webViewList,
                      ContentSource auiContent, Map<String, IconSetting> iconSettings,
                      Map<String, ProjectParameters> projectParameters,
                      Map<String, String> defaultAccessibilityText) {
        this.webAssists = webAssists;
        this.assists = assists;
        this.flows = flows;
        this.languages = languages;
        this.supportedLocales = supportedLocales;
        this.localeSounds = localeSounds;
        this.discoveries = discoveries;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.webViewList = webViewList;
        this.auiContent = auiContent;
        this.iconSettings = iconSettings;
        this.projectParameters = projectParameters;
        this.defaultAccessibilityText = defaultAccessibilityText;
    }

    /**
     * Combines configs in list order into a new AppConfig, and returns null for a null or empty
     * list. Every list and map field of the result is a fresh non-null collection, even when no
     * input supplied that section. localeSounds and auiContent come from the LocaleSounds and
     * ContentSource merges of the non-null inputs.
     */
    public static AppConfig merge(List<AppConfig> appConfigs) {
        if (appConfigs == null || appConfigs.isEmpty()) { 
            return null;
        }

        List<LeapAssist> assists = new ArrayList<>();
        List<LeapAssist> webAssists = new ArrayList<>();
        List<Flow> flows = new ArrayList<>();
        List<LeapLanguage> languages = new ArrayList<>();
        List<String> supportedLocales = new ArrayList<>();
        List<LocaleSounds> localeSounds = new ArrayList<>();
        List<LeapFlowDiscovery> discoveries = new ArrayList<>();
        Map<String, NativeIdentifier> nativeIdentifiers = new HashMap<>();
        Map<String, DomElement> webIdentifiers = new HashMap<>();
        List<IdParams> webViewList = new ArrayList<>();
        List<ContentSource> auiContent = new ArrayList<>();   //list部分和sound都没有去重
        Map<String, IconSetting> mergedIconSettings = new HashMap<>(); //icon使用map

        Map<String, ProjectParameters> mergedProjectParameters = new HashMap<>();
        Map<String, String> defaultAccessibilityText = new HashMap<>();

        // Order matters: for languages and webViewList the first config to bring a value wins,
        // while for every map the last config's value wins for a shared key.
        for (AppConfig appConfig : appConfigs) {
            if (appConfig.assists != null && !appConfig.assists.isEmpty()) {
                assists.addAll(appConfig.assists);
            }
            if (appConfig.webAssists != null && !appConfig.webAssists.isEmpty()) {
                webAssists.addAll(appConfig.webAssists);
            }
            if (appConfig.flows != null && !appConfig.flows.isEmpty()) {
                flows.addAll(appConfig.flows);
            }

            // 2.不同的group，其全局或流程的语言的可能相同，不可作简单拼接，
            // 或应重复。由于数量不多，遍历进行去重。
            if (appConfig.languages != null && appConfig.languages.size() != 0) { // list不一定初始化
                // The first non-empty language list is copied whole, so duplicates inside it stay.
                // Later lists are checked against everything collected so far.
                if (languages.isEmpty()) { // 第一次
                    languages.addAll(appConfig.languages);

                } else { //不是第一次
                    // Example: the first config gives en and hi, the second gives hi and ta. The
                    // second hi is dropped because a language with locale hi is already present,
                    // giving en, hi, ta.
                    for (LeapLanguage language: appConfig.languages) {
                        boolean languageExisted = false;
                        for (LeapLanguage existedLanguage: languages) {
                            // Languages are matched by locale only, so a later language with the
                            // same locale but other differing fields is discarded.
                            if (existedLanguage.locale.equals(language.locale)) {
                                languageExisted = true;
                                break;
                            }
                        }
                        if (!languageExisted) {
                            languages.add(language);
                        }
                    }
                }
            }

            // 3.supportedLocale 简单处理
            if (appConfig.supportedLocales != null && !appConfig.supportedLocales.isEmpty()) {
                // Plain concatenation: two configs that both list en yield en twice.
                supportedLocales.addAll(appConfig.supportedLocales);
            }


            // 4. discoveries 简单合并
            if (appConfig.discoveries != null && !appConfig.discoveries.isEmpty()) {
                discoveries.addAll(appConfig.discoveries);
            }


            //5. webViewList 和 上面languages合并规则相似
            if (appConfig.webViewList != null && !appConfig.webViewList.isEmpty()) {
                if (webViewList.isEmpty()) {
                    webViewList.addAll(appConfig.webViewList);
                } else {
                    for (IdParams newItem: appConfig.webViewList) {
                        boolean existed = false;
                        for (IdParams oldItem: webViewList) {
                            // Each new item is compared with IdParams.equals against the whole
                            // collected list, so cost grows with the product of the list sizes.
                            if (oldItem.equals(newItem)) {
                                existed = true;
                                break;
                            }
                        }
                        if (!existed) {
                            webViewList.add(newItem);
                        }
                    }
                }
            }

            //6. 不去重，简单合并LeapIdentifier
            if (appConfig.nativeIdentifiers != null && !appConfig.nativeIdentifiers.isEmpty()) {
                // putAll means a later config's identifier replaces an earlier one under the same
                // key; the same holds for web identifiers below.
                nativeIdentifiers.putAll(appConfig.nativeIdentifiers);
            }
            if (appConfig.webIdentifiers != null && !appConfig.webIdentifiers.isEmpty()) {
                webIdentifiers.putAll(appConfig.webIdentifiers);
            }

            // Sounds and content are only gathered here. They are combined once, after the loop,
            // by their own merge methods.
            if (appConfig.localeSounds != null) {
                localeSounds.add(appConfig.localeSounds);
            }
            if (appConfig.auiContent != null) {
                auiContent.add(appConfig.auiContent);
            }

            // 7. icon ，map合并，重复需覆盖
            if (appConfig.iconSettings != null) {
                mergedIconSettings.putAll(appConfig.iconSettings);
            }

            // 8. projectParameters
            if (appConfig.projectParameters != null) {
                mergedProjectParameters.putAll(appConfig.projectParameters);
            }

            // 9. defaultAccessibilityText
            if (appConfig.defaultAccessibilityText != null &&
                    !appConfig.defaultAccessibilityText.isEmpty()) {
                defaultAccessibilityText.putAll(appConfig.defaultAccessibilityText);
            }
        }

        // LocaleSounds.merge returns null when no config had sounds, so the merged localeSounds
        // can still be null.
        LocaleSounds mergedLocaleSounds = LocaleSounds.merge(localeSounds);
        ContentSource mergedAuiContent = ContentSource.merge(auiContent);

        return new AppConfig(
                assists, webAssists, flows, languages,
                supportedLocales, mergedLocaleSounds, discoveries,
                nativeIdentifiers, webIdentifiers,
                webViewList, mergedAuiContent,
                mergedIconSettings,
                mergedProjectParameters,
                defaultAccessibilityText
        );
    }

    /**
     * Reads the first value in the map's iteration order. A parsed config holds at most one entry,
     * so there is only one candidate. After merge the map can hold several, and HashMap does not
     * keep insertion order, so which one decides is not fixed.
     */
    public boolean isLink() {
        if (projectParameters!= null && !projectParameters.isEmpty()) {
            ProjectParameters projectParameter = (ProjectParameters)
                    projectParameters.values().toArray()[0];
            return projectParameter.isLink();
        }
        return false;
    }

    public static AppConfig parse(JSONObject json) throws JSONException {
        return parseWithFlag(json, false);
    }

    /**
     * Returns null for null JSON and throws JSONException when languages or projectParameters is
     * missing. The flag is forwarded only to LeapAssist.fromJson and LeapFlowDiscovery.fromJson. A
     * section absent from the JSON leaves its field null, except supportedLocales, which gets a
     * default.
     */
    public static AppConfig parseWithFlag(JSONObject json, boolean filterUnsupportedNativeAction) throws JSONException {
        if (json == null) return null;

        // REQUIRED_KEYS guarantees projectParameters is present, which getJSONObject relies on
        // further down.
        JsonUtils.checkMandatoryKeys(json, REQUIRED_KEYS);

        // supportedLocales
        List<String> supportedLocales = parseSupportedLocales(json);

        // assist
        List<LeapAssist> assists = null; // just native assist
        List<LeapAssist> webAssists = null;
        JSONArray assistsJ = json.optJSONArray(ASSISTS);
        // Both assist lists are created together, and only when an assists array exists, so they
        // are either both null or both non-null.
        if (assistsJ != null) {
            assists = new ArrayList<>();
            webAssists = new ArrayList<>();
            for (int i = 0; i < assistsJ.length(); i++) {
                LeapAssist assist = LeapAssist.fromJson(
                        (JSONObject) assistsJ.get(i),
                        filterUnsupportedNativeAction
                );
                if (assist.isWeb) {
                    webAssists.add(assist);
                } else {
                    assists.add(assist); // native assist
                }
            }
        }

        // flows
        List<Flow> flows = parseFlows(json);

        List<LeapLanguage> languages = parseLanguages(json);

        List<LeapFlowDiscovery> discoveries = parseDiscoveries(
                json,
                filterUnsupportedNativeAction
        );
        LocaleSounds localeSounds = parseLocaleSounds(json);
        // supportedLocales is parsed first because native identifiers use it to drop text for
        // unsupported locales.
        Map<String, NativeIdentifier> nativeIdentifiers = parseNativeIdentifiers(
                json,
                supportedLocales
        );
        Map<String, DomElement> webIdentifiers = parseWebIdentifiers(json);

        List<IdParams> webViewList = null;
        // webViewList stays null when the key is absent; an empty array gives an empty list.
        JSONArray webViewJsonArray = json.optJSONArray(WEB_VIEW_LIST);
        if (webViewJsonArray != null) {
            webViewList = new ArrayList<>();
            for (int j = 0; j < webViewJsonArray.length(); j++) {
                webViewList.add(IdParams.parse((JSONObject) webViewJsonArray.get(j)));
            }
        }

        ContentSource auiContent = ContentSource.parse(json.optJSONObject(AUI_CONTENT));
        Map<String, IconSetting> iconSettings = parseIconSettings(json);

        // show the language option only for discoveries offering more than one locale
        if (iconSettings != null && discoveries != null && !discoveries.isEmpty()) {
            for (LeapFlowDiscovery discovery : discoveries) {
                // Icon setting keys are matched against the discovery id as a string. Example:
                // discovery 12 with localeCodes en and hi finds the entry "12" and turns the
                // option on. A discovery with a single locale or null localeCodes turns it off.
                IconSetting iconSetting = iconSettings.get(String.valueOf(discovery.id));
                if (iconSetting == null) {
                    continue;
                }
                boolean needLanguageOption = discovery.localeCodes != null && discovery.localeCodes.size() > 1;
                iconSetting.setShowLanguageOption(needLanguageOption);
            }
        }

        // Only one of the three lists supplies the map key; see selectParameters for the order.
        Map<String, ProjectParameters> projectParameters = selectParameters(
                ProjectParameters.parse(json.getJSONObject(PROJECT_PARAMETERS)),
                assists,
                webAssists,
                discoveries
        );
        Map<String, String> defaultAccessibilityText = JsonUtils.getAllStrings(json.optJSONObject(DEFAULT_ACCESSIBILITY_TEXT));

        return new AppConfig(assists, webAssists, flows, languages, supportedLocales,
                localeSounds,
                discoveries, nativeIdentifiers,
                webIdentifiers, webViewList, auiContent, iconSettings, projectParameters, defaultAccessibilityText);
    }

    /**
     * Builds a project-parameter key by putting the prefix before the id through JsStrings.concat.
     * Callers pass "assist_" or "discovery_".
     */
    public static String prefixedId(String id, String prefix) { // parameter's id is discovery's or assist's
        return JsStrings.concat(prefix, id);
    }

    /**
     * Returns a map with at most one entry. Native assists come first, then web assists, then
     * discoveries; the first non-empty list provides the key and later lists are not consulted.
     * Example: no native assists and web assists with ids 5 and 9 give one entry under
     * prefixedId("5", "assist_"). If all lists are null or empty, the map is empty.
     */
    private static Map<String, ProjectParameters> selectParameters(ProjectParameters parameters,
                List<LeapAssist> assists, List<LeapAssist> webAssists, List<LeapFlowDiscovery> discoveries) {
        Map<String, ProjectParameters> selectedMap = new HashMap<>();
        putByFirstId(parameters, assists, selectedMap, "assist_");
        if (!selectedMap.isEmpty()) {
            return selectedMap;
        }
        putByFirstId(parameters, webAssists, selectedMap, "assist_");
        if (!selectedMap.isEmpty()) {
            return selectedMap;
        }
        putByFirstId(parameters, discoveries, selectedMap, "discovery_");
        return selectedMap;
    }

    /**
     * Does nothing for a null or empty list, which is how selectParameters knows to fall through
     * to the next list.
     */
    private static void putByFirstId(ProjectParameters parameters,
                                     List<? extends LeapContext> contexts,
                                     Map<String, ProjectParameters> map,
                                     String prefix) {
        if (contexts == null || contexts.isEmpty()) {
            return;
        }
        // only the first item's id is used as the key
        map.put(prefixedId(String.valueOf(contexts.get(0).id), prefix), parameters);
    }

    /**
     * Returns null when nativeIdentifiers is absent. Otherwise it maps each JSON key to its parsed
     * identifier, and an entry that is not an object makes getJSONObject throw.
     */
    private static Map<String, NativeIdentifier> parseNativeIdentifiers(JSONObject json,
            List<String> supportedLocales)
            throws JSONException {
        Map<String, NativeIdentifier> nativeIdentifiers = null;
        JSONObject nativeIdentifiersJson = json.optJSONObject(NATIVE_IDENTIFIERS);
        if (nativeIdentifiersJson != null) {
            nativeIdentifiers = new HashMap<>();
            Iterator<String> nativeIdentifierIter = nativeIdentifiersJson.keys();
            while (nativeIdentifierIter.hasNext()) {
                String identifierKey = nativeIdentifierIter.next();
                JSONObject identifierJson = nativeIdentifiersJson.getJSONObject(identifierKey);
                NativeIdentifier identifier = NativeIdentifier.parse(identifierJson, supportedLocales);
                nativeIdentifiers.put(identifierKey, identifier);
            }
        }
        return nativeIdentifiers;
    }


    /**
     * Null when flows is absent; an empty array gives an empty list. Each element is cast to
     * JSONObject.
     */
    private static List<Flow> parseFlows(JSONObject json) throws JSONException {
        List<Flow> flows = null;
        JSONArray flowsJ = json.optJSONArray(FLOWS);

        if (flowsJ != null) {
            flows = new ArrayList<>();
            for (int i = 0; i < flowsJ.length(); i++) {
                flows.add(Flow.parse((JSONObject) flowsJ.get(i)));
            }
        }
        return flows;
    }

    /**
     * Follows the same null-versus-empty rule as parseFlows and passes the filter flag to each
     * discovery.
     */
    private static List<LeapFlowDiscovery> parseDiscoveries(JSONObject json, boolean filter) throws JSONException {
        List<LeapFlowDiscovery> discoveries = null;
        JSONArray discoveryListJson = json.optJSONArray(DISCOVERY_LIST);
        if (discoveryListJson != null) {
            discoveries = new ArrayList<>();
            for (int j = 0; j < discoveryListJson.length(); j++) {
                JSONObject discoveryJson = (JSONObject) discoveryListJson.get(j);
                discoveries.add(LeapFlowDiscovery.fromJson(discoveryJson, filter));
            }
        }
        return discoveries;
    }

    /**
     * Returns null when iconSetting is absent, which makes parseWithFlag skip its discovery loop.
     */
    private static Map<String, IconSetting> parseIconSettings(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        JSONObject iconSettingJson = json.optJSONObject(ICON_SETTINGS);
        if (iconSettingJson == null) {
            return null;
        }
        Map<String, IconSetting> iconSettings = new HashMap<>();
        Iterator<String> assistIdsIter = iconSettingJson.keys();
        while (assistIdsIter.hasNext()) {
            String id = assistIdsIter.next();
            JSONObject itemJson = iconSettingJson.getJSONObject(id);
            IconSetting iconSetting = IconSetting.build(itemJson);
            iconSettings.put(id, iconSetting);
        }
        return iconSettings;
    }

    /**
     * Elements are read with getJSONObject, so a non-object entry throws JSONException.
     */
    private static List<LeapLanguage> parseLanguages(JSONObject json) throws JSONException {
        List<LeapLanguage> languages = null;
        JSONArray languagesJson = json.optJSONArray(LANGUAGES);
        if (languagesJson != null) {
            languages = new ArrayList<>();

            for (int j = 0; j < languagesJson.length(); j++) {
                JSONObject jsonObject = languagesJson.getJSONObject(j);
                languages.add(LeapLanguage.build(jsonObject));
            }
        }

        return languages;
    }

    /**
     * Null when localeSounds is absent. When it is present, LocaleSounds.parse requires baseUrl
     * and sounds.
     */
    private static LocaleSounds parseLocaleSounds(JSONObject json) throws JSONException {
        LocaleSounds localeSounds = null;
        JSONObject localeSoundsJson = json.optJSONObject(LOCALE_SOUNDS);
        if (localeSoundsJson != null) {
            localeSounds = LocaleSounds.parse(localeSoundsJson);
        }

        return localeSounds;
    }

    /**
     * A null or empty result from getStringList is replaced by a new list holding only "ang", so
     * callers always get at least one locale.
     */
    private static List<String> parseSupportedLocales(JSONObject json) throws JSONException {
        List<String> supportedLocales = JsonUtils.getStringList(json, SUPPORTED_APP_LOCALES, true);
        if (supportedLocales == null || supportedLocales.isEmpty()) {
            supportedLocales = new ArrayList<>();
            supportedLocales.add("ang");
        }
        return supportedLocales;
    }

    /**
     * Works like parseNativeIdentifiers but applies no locale filtering, parsing each entry with
     * DomElement.fromJson.
     */
    private static Map<String, DomElement> parseWebIdentifiers(JSONObject json)
            throws JSONException {
        Map<String, DomElement> webIdentifiers = null;
        JSONObject webIdentifiersJson = json.optJSONObject(WEB_IDENTIFIERS);
        if (webIdentifiersJson != null) {
            webIdentifiers = new HashMap<>();
            Iterator<String> webIdentifierIter = webIdentifiersJson.keys();
            while (webIdentifierIter.hasNext()) {
                String identifierKey = webIdentifierIter.next();
                JSONObject identifierJson = webIdentifiersJson.getJSONObject(identifierKey);

                DomElement identifier = DomElement.fromJson(identifierJson);
                webIdentifiers.put(
                        identifierKey,
                        identifier
                );
            }
        }
        return webIdentifiers;
    }

    /**
     * Although declared after the methods, this static field is initialised when the class loads,
     * before parseWithFlag can run.
     */
    private static final String[] REQUIRED_KEYS = new String[] {
            LANGUAGES, PROJECT_PARAMETERS
    };
}

/*
 * Holds one language's locale data, UI texts and text-to-speech settings. build reads them from
 * JSON, getLanguageJSONArray writes back only the locale id, name and script for a list of
 * languages, and getTTSLocaleId joins the TTS locale and region.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeapLanguage {
	public final String locale; //localeCode
	public final String localeName; //localeName
	public final String localeScript; //localeScript
	public final String assistText;
	public final String repeatText;
	public final String muteText;
	public final String changeLanguageText;
	public final String ttsLocale;
	public final String ttsRegion;

	/**
	 * The parameters put muteText before repeatText, unlike the field order; build passes them in
	 * this same order.
	 */
	public LeapLanguage(String locale, String localeName, String localeScript,
						 String assistText, String muteText, String repeatText,
						 String changeLanguageText, String ttsLocale, String ttsRegion) {
		this.locale = locale;
		this.localeName = localeName;
		this.localeScript = localeScript ;
		this.assistText = assistText;
		this.muteText = muteText;
		this.repeatText = repeatText;
		this.changeLanguageText = changeLanguageText;
		this.ttsLocale = ttsLocale;
		this.ttsRegion = ttsRegion;
	}

	public static LeapLanguage build(JSONObject json) throws JSONException {
		String localeId = json.getString("localeId");
		String localeName = json.getString("localeName");
		String localeScript = json.getString("localeScript");
		String muteText = json.getString("muteText");
		String repeatText = json.getString("repeatText");
		String changeLanguageText = json.getString("changeLanguageText");
		// Only assistText is optional and becomes an empty string when missing; the other text
		// keys must be present or getString throws.
		String assistText = json.optString("assistText");

		Map<String, String> ttsMap = JsonUtils.getAllStrings(json.optJSONObject("ttsInfo"));
		String ttsLocale = null;
		// Region defaults to an empty string, so with no region getTTSLocaleId joins it as empty
		// rather than as null.
		String ttsRegion = "";
		if(ttsMap != null){
			if(ttsMap.containsKey("ttsLocale"))
				ttsLocale = ttsMap.get("ttsLocale");
			if(ttsMap.containsKey("ttsRegion"))
				ttsRegion = ttsMap.get("ttsRegion");
		}

		return new LeapLanguage(localeId, localeName, localeScript, assistText, muteText,
				repeatText, changeLanguageText, ttsLocale, ttsRegion);
	}

	/**
	 * Serializes locale id, name and script of each language.
	 * Returns null if a JSON error occurs.
	 */
	public static JSONArray getLanguageJSONArray(List<LeapLanguage> languageList) {
		// Any JSONException is swallowed and the whole result becomes null, never a partial array.
		try {
			JSONArray array = new JSONArray();
			for (LeapLanguage lang : languageList) {
				JSONObject LeapLanguageJson = new JSONObject();
				LeapLanguageJson.put("localeId", lang.locale);
				LeapLanguageJson.put("localeName", lang.localeName);
				LeapLanguageJson.put("localeScript",lang.localeScript);
				array.put(LeapLanguageJson);
			}
			return array;
		} catch (JSONException e) {
		}
		return null;
	}

	//<editor-fold desc="Getters and Setters">
	public String getTTSLocaleId() {
		// For ttsLocale "hi" and ttsRegion "IN" this gives "hi_IN", and with no region "hi_"; a
		// null or empty ttsLocale gives null.
		if(StringUtils.isNullOrEmpty(ttsLocale)){
			return null;
		}
		else {
			return ttsLocale + "_" + ttsRegion;
		}
	}
	//</editor-fold>
}

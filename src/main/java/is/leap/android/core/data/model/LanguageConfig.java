/*
 * Holds the locale a config was made for. fromJson falls back to "ang" when the key is missing but
 * returns null for a null object, and createDefault supplies that same "ang" locale. toJson writes
 * back the single key that fromJson reads.
 */
package is.leap.android.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "params" of a config reply: the language the config was made for.
 */
public class LanguageConfig {
    public String locale;

    public static LanguageConfig fromJson(JSONObject json) {
        if (json == null) return null;
        LanguageConfig config = new LanguageConfig();
        config.locale = json.optString("locale", "ang");
        return config;
    }

    public static LanguageConfig createDefault() {
        LanguageConfig config = new LanguageConfig();
        config.locale = "ang";
        return config;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("locale", locale);
    }
}

/*
 * Reads only htmlUrl from JSON, which is null when absent. fromJson leaves contentFileUriMap
 * empty, so it holds entries only once code outside the parse adds them.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The language-picker page of a discovery.
 */
public class LanguageOption {
    public String htmlUrl;
    public final Map<String, String> contentFileUriMap = new HashMap<>();

    public static LanguageOption fromJson(JSONObject json) {
        if (json == null) return null;
        LanguageOption option = new LanguageOption();
        option.htmlUrl = json.optString("htmlUrl", null);
        return option;
    }
}

/*
 * Models one page element read from JSON. fromJson requires a tagName, then turns the optional
 * attributes, innerHtml, innerText and value objects into string maps and builds an element whose
 * fields cannot be reassigned. Each has/get pair guards its lookup, so callers get null rather
 * than an exception when a map is empty or absent or when the key is null or empty.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DomElement {

    /**
     * These keys are checked before any parsing; only the tag name is compulsory.
     */
    private static final String[] requiredKeys = new String[]{"tagName"};

    public final String tagName;
    /**
     * Keyed by attribute name; each value is the string map parsed from that attribute's own JSON
     * object.
     */
    public final Map<String, Map<String,String>> attributes;
    public final Map<String, String> innerHtml;
    public final Map<String, String> innerText;
    public final Map<String, String> value;
    /**
     * fromJson sets this to -1 when the JSON has no index.
     */
    public final int index;

    public DomElement(String tagName, Map<String, Map<String,String>> attributes, boolean activeElement, Map<String, String> innerHtml, Map<String, String> innerText, Map<String, String> value, String url, int index) {
        this.tagName = tagName;
        this.attributes = attributes;
        this.innerHtml = innerHtml;
        this.innerText = innerText;
        this.value = value;
        this.index = index;
    }

    public static DomElement fromJson(JSONObject json) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredKeys);

        // Parse the required key
        String tagName = json.getString("tagName");

        Map<String, Map<String,String>> attributes = new HashMap<>();
        JSONObject attrJson = json.optJSONObject("attributes");
        if (attrJson != null) {
            Iterator<String> iter = attrJson.keys();
            while (iter.hasNext()) {
                String attrKey = iter.next();
                // Every attribute value must itself be a JSON object; a string or number here
                // makes getJSONObject throw JSONException, which fails the whole parse.
                attributes.put(attrKey, JsonUtils.getAllStrings(attrJson.getJSONObject(attrKey)));
            }
        }

        boolean activeElement = json.optBoolean("activeElement", false);
        Map<String, String> innerHtml = JsonUtils.getAllStrings(json.optJSONObject("innerHtml"));
        Map<String, String> innerText = JsonUtils.getAllStrings(json.optJSONObject("innerText"));
        Map<String, String> value = JsonUtils.getAllStrings(json.optJSONObject("value"));
        String url = json.optString("url");
        int index = json.optInt("index", -1);

        return new DomElement(tagName, attributes, activeElement, innerHtml, innerText, value, url, index);
    }

    /**
     * Returns null when there are no attributes, when the key is null or empty, or when the key is
     * simply not present; a present key such as "class" returns its string map.
     */
    public Map<String,String> getAttribute(String key) {
        if (!hasAttributes() || key == null || key.isEmpty()) return null;
        return attributes.get(key);
    }

    public boolean hasAttributes() {
        return (attributes != null) && !attributes.isEmpty();
    }

    /**
     * Uses the same guard as getAttribute, here over the innerHtml map.
     */
    public String getInnerHtml(String key) {
        if (!hasInnerHtml() || key == null || key.isEmpty()) return null;
        return innerHtml.get(key);
    }

    public boolean hasInnerHtml() {
        return (innerHtml != null) && !innerHtml.isEmpty();
    }

    public String getInnerText(String key) {
        if (!hasInnerText() || key == null || key.isEmpty()) return null;
        return innerText.get(key);
    }

    public boolean hasInnerText() {
        return (innerText != null) && !innerText.isEmpty();
    }

    public String getValue(String key) {
        if (!hasValue() || key == null || key.isEmpty()) return null;
        return value.get(key);
    }

    public boolean hasValue() {
        return (value != null) && !value.isEmpty();
    }
}

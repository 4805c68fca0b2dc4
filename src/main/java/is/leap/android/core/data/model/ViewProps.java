/*
 * Parses the view property constraints of a selector from JSON: nullable Boolean flags, text and
 * hint maps, a text matching mode, a background colour and a class name. Text entries are narrowed
 * to the caller's filter keys before the object is built.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewProps {

    /**
     * These are boxed Booleans, so each flag can be null as well as true or false.
     */
    public final Boolean selected;
    public final Boolean enabled;
    public final Boolean focused;
    public final Boolean checked;
    public final Boolean checkError;

    public final Map<String, String> text;
    public final Map<String, String> hint;
    public final String textRegex;

    /**
     * Null when the JSON has no bgColor object; when the object is present, all four components
     * are required.
     */
    public final RgbaColor bgColor;

    public final String className;

    public ViewProps(Boolean selected, Boolean enabled, Boolean focused, Boolean checked, Boolean checkError,
                     Map<String, String> text, Map<String, String> hint, String textRegex, Integer alphaGte, RgbaColor bgColor, String className) {
        this.selected = selected;
        this.enabled = enabled;
        this.focused = focused;
        this.checked = checked;
        this.checkError = checkError;
        this.text = text;
        this.hint = hint;
        this.textRegex = textRegex;
        this.bgColor = bgColor;
        this.className = className;
    }

    public static ViewProps fromJson(JSONObject json, List<String> filters) throws JSONException {
        if (json == null) return null;  // No view props object to process

        // Extract the individual fields
        Boolean selected = JsonUtils.getBooleanOrNull(json, "isSelected");
        Boolean enabled = JsonUtils.getBooleanOrNull(json, "isEnabled");
        Boolean focused = JsonUtils.getBooleanOrNull(json, "isFocused");
        Boolean checked = JsonUtils.getBooleanOrNull(json, "isChecked");
        Boolean checkError = JsonUtils.getBooleanOrNull(json, "checkError");

        String textRegexValue = JsonUtils.getStringOrNull(json, "textRegex");
        // An empty string is treated the same as a missing one.
        String textRegex = (textRegexValue == null || textRegexValue.isEmpty()) ? "textEquals" : textRegexValue;   // Defaults to "textEquals"

        RgbaColor bgColor = RgbaColor.fromJson(json.optJSONObject("bgColor"));
        String className = JsonUtils.getStringOrNull(json, "className");
        Integer alphaGte = JsonUtils.getIntegerOrNull(json, "alphaGte");

        Map<String, String> text = JsonUtils.getStringMap(json, "text");
        Map<String, String> hint = JsonUtils.getStringMap(json, "hint");

        // retainAll edits the parsed map in place; for example, text {en: Hi, fr: Salut} with
        // filters [en] keeps only en. A null filter list keeps every key, and the hint map is
        // never filtered.
        if (text != null && filters != null) {
            // Keep only the keys listed in the filters
            text.keySet().retainAll(filters);
        }

        return new ViewProps(selected, enabled, focused, checked, checkError, text, hint, textRegex, alphaGte, bgColor, className);
    }
}

/*
 * Wraps a string-to-string map of extra assist properties and reads typed values from it,
 * returning a default when a key is absent.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraProps {
    /**
     * Map of props read from JSON
     */
    public final Map<String, String> props;

    public ExtraProps(Map<String, String> props) {
        this.props = props;
    }

    /**
     * Null JSON gives null rather than an empty ExtraProps.
     */
    public static ExtraProps build(JSONObject json) throws JSONException {
        if (json == null) return null;
        return new ExtraProps(JsonUtils.getAllStrings(json));
    }

    public boolean getBooleanProp(String name, boolean defaultVal) {
        String value = props.get(name);
        if (value == null) {
            return defaultVal;
        }
        // parseBoolean returns true only for "true", ignoring case. Any other value that is
        // present, such as "yes", gives false rather than the default.
        return Boolean.parseBoolean(value);
    }

    public int getIntProp(String name) {
        String value = props.get(name);
        // -1 marks an absent key. A present non-numeric value makes parseInt throw
        // NumberFormatException.
        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value);
    }

    public String getStringProp(String name) {
        return props.get(name);
    }
}

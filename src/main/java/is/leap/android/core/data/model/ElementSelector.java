/*
 * Parses an element selector from JSON into required native id parameters plus optional view
 * properties, passing the same filter list to both parsers.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementSelector {

    private static final String[] requiredKeys = new String[]{"idParams"};

    public final NativeIdParams idParams;
    public final ViewProps viewProps;

    private ElementSelector(NativeIdParams idParams, ViewProps viewProps) {
        this.idParams = idParams;
        this.viewProps = viewProps;
    }

    public static ElementSelector fromJson(JSONObject json, List<String> filters) throws JSONException {
        // A null or empty object means there is no selector, so null is returned before the
        // mandatory-key check can reject it.
        if ((json == null) || (json.length() == 0)) {
            return null;
        }

        JsonUtils.checkMandatoryKeys(json, requiredKeys);

        // Parse the required fields
        NativeIdParams idParams = NativeIdParams.parse(json.getJSONObject("idParams"), filters);

        // Parse the optional fields
        JSONObject viewPropsJson = json.optJSONObject("viewProps");
        // viewPropsJson is null when the key is absent, and ViewProps.fromJson then returns null,
        // so viewProps may be null.
        ViewProps viewProps = ViewProps.fromJson(viewPropsJson, filters);
        return new ElementSelector(idParams, viewProps);
    }
}

/*
 * Groups what is needed to locate a native element: id parameters, activity name, nesting, view
 * properties, a target selector and the relation to that target. parse builds each part from its
 * own JSON key and passes supportedLocales down to the id parameters, view properties and target.
 */
package is.leap.android.core.data.model;

import java.util.List;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeIdentifier {
    public final String activityName;
    public final String nesting;
    public final boolean anchorSameAsTarget;
    public final List<String> relationToTarget;
    public final ElementSelector target;
    public final NativeIdParams idParams;
    public final ViewProps viewProps;

    public NativeIdentifier(NativeIdParams idParams, String activityName, String nesting,
            ViewProps viewProps, List<String> relationToTarget, boolean anchorSameAsTarget,
            ElementSelector target) {

        this.idParams = idParams;
        this.activityName = activityName;
        this.nesting = nesting;
        this.viewProps = viewProps;
        this.relationToTarget = relationToTarget;
        this.anchorSameAsTarget = anchorSameAsTarget;
        this.target = target;
    }

    /**
     * False for both a null and an empty nesting.
     */
    public boolean hasNesting() {
        return this.nesting != null && !this.nesting.isEmpty();
    }

    public static NativeIdentifier parse(JSONObject json, List<String> supportedLocales) throws JSONException {
        // idParams is null when the JSON has no idParams object, because NativeIdParams.parse
        // returns null for null input.
        NativeIdParams idParams = NativeIdParams.parse(json.optJSONObject("idParams"), supportedLocales);
        // optString gives an empty string when activityName is absent.
        String activityName = json.optString("activityName");
        String nesting = JsonUtils.getStringOrNull(json, "nesting");
        // Defaults to true when isAnchorSameAsTarget is absent.
        boolean anchorSameAsTarget = json.optBoolean("isAnchorSameAsTarget", true);
        List<String> relationToTarget = JsonUtils.getStringList(json, "relationToTarget", true);

        ViewProps viewProps = ViewProps.fromJson(json.optJSONObject("viewProps"), supportedLocales);
        ElementSelector target = ElementSelector.fromJson(json.optJSONObject("target"), supportedLocales);

        return new NativeIdentifier(idParams,
                        activityName,
                        nesting,
                        viewProps,
                        relationToTarget,
                        anchorSameAsTarget,
                        target
        );
    }

}

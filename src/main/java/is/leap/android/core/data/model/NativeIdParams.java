/*
 * Describes how to find a native view: by resource id, AR_ID, tag, content description, class
 * name, or localised text and hint. parse reads these from JSON and keeps text only for supported
 * locales. It requires at least one identifying property and records which id type has priority
 * through identifierType.
 */
package is.leap.android.core.data.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeIdParams {
    public final String identifierType; //contains the value of the first available id type

    public final Map<String, String> textMap, hintMap;
    public final String rId, arId, className, tag, contentDesc, textMatchMode;

    public NativeIdParams(String identifierType, String className,  String contentDesc, String tag, String rId, String arId, Map<String, String> textMap, Map<String, String> hintMap, String textMatchMode) {

        this.identifierType = identifierType;
        this.className = className;
        this.contentDesc = contentDesc;
        this.tag = tag;
        this.rId = rId;
        this.arId = arId;

        this.textMap = textMap;
        this.hintMap = hintMap;
        this.textMatchMode = textMatchMode;
    }


    /**
     * Returns null for null JSON. A null supportedLocales turns locale filtering off.
     */
    public static NativeIdParams parse(JSONObject idParams, List<String> supportedLocales) throws JSONException {
        // supportedLocales optional

        if (idParams == null) {
            return null;
        }

        String contentDesc = JsonUtils.getStringOrNull(idParams, "CONTENT_DESC");
        String tag = JsonUtils.getStringOrNull(idParams, "TAG");
        String rId = JsonUtils.getStringOrNull(idParams, "R_ID");
        String arId = JsonUtils.getStringOrNull(idParams, "AR_ID");

        // className is passed as null here, so a parsed object never reports className as its
        // type. If none of the four ids is set, the type is null even when text or hint is
        // present.
        String identifierType = identifierType(rId, arId, tag, contentDesc, null);
        String className = JsonUtils.getStringOrNull(idParams, "className");

        Map<String, String> textMap = JsonUtils.getStringMap(idParams, "text");
        Map<String, String> hintMap = JsonUtils.getStringMap(idParams, "hint");


        if (textMap != null && supportedLocales != null) {
            // Removing through the key-set iterator deletes from textMap itself. Example: text for
            // en and fr with supported locales en leaves only en.
            Iterator<String> localesInJson = textMap.keySet().iterator();
            while (localesInJson.hasNext()) {
                String locale = localesInJson.next();
                if ((!supportedLocales.contains(locale))) {
                    localesInJson.remove();
                }
            }
        }

        // A textMap emptied by the filter above still counts as present here, since only null is
        // checked.
        if (tag == null && rId == null && arId == null && contentDesc == null && textMap == null && hintMap == null) { // 最小有一种
            throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");
        }

        String textMatchMode = JsonUtils.getStringOrNull(idParams, "textRegex");
        // Read from the textRegex key; a missing or empty value falls back to textEquals.
        if (textMatchMode == null || textMatchMode.isEmpty()) {
            textMatchMode = "textEquals";
        }

        return new NativeIdParams(identifierType, className, contentDesc, tag, rId, arId, textMap, hintMap, textMatchMode);
    }


    /**
     * Returns the constant for the first non-null argument in that order, or null when all are
     * null. For example, if only tag and contentDesc are set, the result is TAG.
     */
    public static String identifierType(String rId, String arId, String tag, String contentDesc, String className) {
        // 优先级 rId > arId > tag > contentDesc > className
        if (rId != null) {
            return "R_ID";
        }
        if (arId != null) {
            return "AR_ID";
        }
        if (tag != null) {
            return "TAG";
        }
        if (contentDesc != null) {
            return "CONTENT_DESC";
        }
        if (className != null) {
            return "className";
        }

        return null;
    }
}

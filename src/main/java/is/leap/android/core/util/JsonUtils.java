/*
 * Helpers over org.json for reading typed values, lists and maps out of JSON objects, and for
 * converting between JSONObject and Map. Most readers return null when the object or key is absent
 * and let JSONException through when a value has the wrong type; parseJsonObject instead logs
 * parse errors and returns null. mergeJsonWithMap chains jsonToMap, a key-by-key overwrite and
 * mapToJsonObject, and falls back to the original object's text if that conversion throws.
 */
package is.leap.android.core.util;

import android.util.SparseBooleanArray;

import is.leap.android.core.LeapLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Every key must parse as a decimal integer and every value as a boolean: a non-numeric key
     * throws NumberFormatException and a non-boolean value throws JSONException. For example,
     * {"3":true,"7":false} maps 3 to true and 7 to false.
     */
    public static SparseBooleanArray jsonToSparseBooleanArray(JSONObject jsonObject) throws JSONException {

        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

        if (jsonObject == null) return sparseBooleanArray;

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String currentKey = keys.next();
            boolean value = jsonObject.getBoolean(currentKey);
            sparseBooleanArray.put(Integer.parseInt(currentKey), value);
        }

        return sparseBooleanArray;
    }


    /**
     * Map entries overwrite JSON keys with the same name. Only the JSON's string, number and
     * boolean values are kept, because jsonToMap leaves out nested objects, arrays and JSON null.
     * For example, {"a":1} merged with {"a":2,"b":"x"} gives {"a":2,"b":"x"}; an all-empty result
     * comes back as null.
     */
    public static String mergeJsonWithMap(JSONObject jsonObject, Map<String, Object> metadataMap) {

        if (metadataMap == null || metadataMap.isEmpty()) {
            return toStringOrNull(jsonObject);
        }

        try {

            Map<String, Object> outputMap;
            if (jsonObject == null) {
                outputMap = new HashMap<>();
            } else {
                outputMap = jsonToMap(jsonObject);
            }

            for (Map.Entry<String, Object> entry : metadataMap.entrySet()) {
                outputMap.put(entry.getKey(), entry.getValue());
            }

            JSONObject outputJson = mapToJsonObject(outputMap);

            return toStringOrNull(outputJson);

        } catch (JSONException e) {
            // After a conversion error the unmerged JSON text is returned below.
            e.printStackTrace();
        }

        return toStringOrNull(jsonObject);
    }


    /**
     * In optional mode a missing key or a value that is not an array returns null; in required
     * mode it throws JSONException. Elements that cannot be read as int also throw.
     */
    public static List<Integer> getIntList(JSONObject jsonObject, String key, boolean isOptional) throws JSONException {
        JSONArray jsonArray;
        if (isOptional) {
            jsonArray = jsonObject.optJSONArray(key);
        } else {
            jsonArray = jsonObject.getJSONArray(key);
        }
        List<Integer> resultList = null;
        if (jsonArray == null) return resultList;

        resultList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            int item = jsonArray.getInt(i);
            resultList.add(item);
        }
        return resultList;
    }


    /**
     * With a key, this reads the nested object under that key and returns null if it is absent, is
     * not an object, or is empty. With a null key it reads the given object itself, so an empty
     * top-level object gives an empty map, not null.
     */
    public static Map<String, String> getStringMap(JSONObject jsonObject, String key) throws JSONException {

        if (jsonObject == null) return null;

        Map<String, String> result = new HashMap<>();

        if (key != null) {
            jsonObject = jsonObject.optJSONObject(key);
            if (jsonObject == null || jsonObject.length() == 0) return null;
        }

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String currentKey = keys.next();
            result.put(currentKey, jsonObject.getString(currentKey));
        }

        return result;
    }

    /**
     * Null or empty input and invalid JSON both return null; a parse error is also logged quietly.
     */
    public static JSONObject parseJsonObject(String inputString) {

        if (StringUtils.isNullOrEmpty(inputString)) return null;

        JSONObject json = null;
        try {
            json = new JSONObject(inputString);
        } catch (JSONException ex) {
            LeapLogger.logCoreQuiet(ex.getMessage());
        }
        return json;
    }

    /**
     * putOpt skips entries whose key or value is null. A null or empty map returns null rather
     * than an empty object.
     */
    public static JSONObject mapToJsonObject(Map<String, Object> map) throws JSONException {

        if (map == null || map.isEmpty()) return null;

        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }

        return jsonObject;
    }

    /**
     * Only Long (or Integer) and String values are copied; doubles and booleans land in neither
     * map.
     */
    public static void splitLongAndStringValues(JSONObject jsonObject, Map<String, Long> longMetadata, Map<String, String> stringMetadata) throws JSONException {

        if (jsonObject == null || jsonObject.length() == 0) return;

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // Integer values are widened to long, so small whole numbers also go into the long
            // map.
            if (value instanceof Long || value instanceof Integer) {
                longMetadata.put(key, ((Number) value).longValue());
            } else if (value instanceof String) {
                stringMetadata.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * Throws on the first key the object lacks; a null object or an empty key list passes without
     * any check.
     */
    public static void checkMandatoryKeys(JSONObject jsonObject, String[] keys) throws JSONException {
        if (jsonObject == null || keys == null || keys.length == 0) return;

        for (String key : keys) {
            if (!jsonObject.has(key)) {
                throw new JSONException("Missing Mandatory key " + key);
            }
        }
    }

    /**
     * has is checked first so an absent key gives null, while a present value that is not a
     * boolean throws.
     */
    public static Boolean getBooleanOrNull(JSONObject jsonObject, String key) throws JSONException {

        if (jsonObject == null || !jsonObject.has(key)) return null;

        return jsonObject.getBoolean(key);
    }

    /**
     * Follows the same optional and required rules as getIntList. Elements that are empty or equal
     * to the text null are dropped, which also removes JSON null elements, since getString renders
     * them as null.
     */
    public static List<String> getStringList(JSONObject jsonObject, String key, boolean isOptional) throws JSONException {
        JSONArray jsonArray;

        if (isOptional) {
            jsonArray = jsonObject.optJSONArray(key);
        } else {
            jsonArray = jsonObject.getJSONArray(key);
        }

        List<String> resultList = null;
        if (jsonArray == null) return resultList;

        resultList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.getString(i);
            if (!isBlankOrNullLiteral(item)) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * Copies only String, Integer, Long, Boolean and Double values; nested objects, arrays and
     * JSON null are left out. A null object returns null.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObj) throws JSONException {

        if (jsonObj == null) return null;

        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObj.get(key);
            if (value instanceof String) {
                map.put(key, jsonObj.getString(key));
            }
            if (value instanceof Integer) {
                map.put(key, jsonObj.getInt(key));
            }
            if (value instanceof Long) {
                map.put(key, jsonObj.getLong(key));
            }
            if (value instanceof Boolean) {
                map.put(key, jsonObj.getBoolean(key));
            }
            if (value instanceof Double) {
                map.put(key, jsonObj.getDouble(key));
            }

        }
        return map;
    }


    private static boolean isBlankOrNullLiteral(String value) {
        if (value == null || value.isEmpty()) {
            return true;
        }

        return "null".equals(value);
    }

    public static Integer getIntegerOrNull(JSONObject jsonObject, String key) throws JSONException {

        if (jsonObject == null || !jsonObject.has(key)) return null;

        return jsonObject.getInt(key);
    }

    /**
     * Passes a null key so the whole object is read; unlike a keyed lookup, an empty object here
     * gives an empty map.
     */
    public static Map<String, String> getAllStrings(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) return null;

        return JsonUtils.getStringMap(jsonObject, null);
    }

    /**
     * Treats an empty object like null, so callers never receive the text {}.
     */
    private static String toStringOrNull(JSONObject jsonObject) {

        if (jsonObject == null || jsonObject.length() == 0) return null;

        return jsonObject.toString();
    }

    public static String getStringOrNull(JSONObject jsonObject, String key) throws JSONException {

        if (jsonObject == null || !jsonObject.has(key)) return null;

        return jsonObject.getString(key);
    }
}

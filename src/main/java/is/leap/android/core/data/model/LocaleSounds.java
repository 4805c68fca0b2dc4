/*
 * Holds sound entries per locale together with the base URL that turns each entry's postfix into a
 * full URL. parse reads one JSON object, and the constructor applies the base URL straight away.
 * merge folds several instances into a new one through mergeSounds and then applies a single base
 * URL to every sound.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.StringUtils;
import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocaleSounds {
    private static final String[] REQUIRED_KEYS = new String[] {
            "baseUrl", "sounds"
    };

    /**
     * After merge this is the base URL of the last item in the list.
     */
    public String baseUrl;
    public Map<String, List<SoundInfo>> sounds;

    private LocaleSounds() {}

    private LocaleSounds(String baseUrl, Map<String, List<SoundInfo>> sounds) {
        this.baseUrl = baseUrl;
        this.sounds = sounds;
        applyBaseUrl();
    }

    /**
     * Returns null for a null or empty list. baseUrl is overwritten on every pass and applied once
     * at the end, so all sounds get the last item's base URL: items with base URLs a/ and b/ both
     * end up with full URLs starting with b/. The SoundInfo objects are shared with the inputs, so
     * this also rewrites the full URLs the inputs see.
     */
    public static LocaleSounds merge(List<LocaleSounds> localeSoundsList) {
        if (localeSoundsList == null || localeSoundsList.isEmpty()) {
            return null;
        }

        LocaleSounds mergeResult = new LocaleSounds();

        for (LocaleSounds item: localeSoundsList) {
            mergeResult.baseUrl = item.baseUrl;
            mergeSounds(mergeResult, item.sounds);
        }

        mergeResult.applyBaseUrl(); // apply base url again because all the sounds are merged together

        return mergeResult;
    }

    public static LocaleSounds parse(JSONObject localeSounds) throws JSONException {
        // Throws JSONException when baseUrl or sounds is missing. Each locale key must map to an
        // array of objects.
        JsonUtils.checkMandatoryKeys(localeSounds, REQUIRED_KEYS);

        String baseUrl = localeSounds.getString("baseUrl");
        Map<String, List<SoundInfo>> sounds = new HashMap<>();
        // Iterate over the sounds object
        JSONObject soundsJ = localeSounds.getJSONObject("sounds");
        Iterator<String> soundsIter = soundsJ.keys();
        while (soundsIter.hasNext()) {
            String key = soundsIter.next();
            JSONArray array = soundsJ.getJSONArray(key);
            List<SoundInfo> list = new ArrayList<>();
            for (int j = 0; j < array.length(); j++) {
                list.add(SoundInfo.parse(array.getJSONObject(j)));
            }

            sounds.put(key, list);
        }

        return new LocaleSounds(baseUrl, sounds);
    }

    /**
     * Apply baseUrl to all filename
     * */
    private void applyBaseUrl() {
        if (sounds == null) {
            return;
        }

        Set<String> localesSet = sounds.keySet();
        for (String locale: localesSet) {
            List<SoundInfo> soundInfoList = sounds.get(locale);
            if (soundInfoList == null) {
                return;
            }

            for (SoundInfo soundInfo: soundInfoList) {
                String filename = soundInfo.postFixUrl;
                // Entries with a null or empty postfix keep whatever full URL they already had.
                if (!StringUtils.isNullOrEmpty(filename)) {
                    soundInfo.setFullUrl(baseUrl + filename);
                }
            }
        }
    }

    /**
     * Merge the given sounds into localeSounds
     * */
    private static void mergeSounds(LocaleSounds localeSounds, Map<String, List<SoundInfo>> sounds) {
        // merge sound
        if (sounds == null || sounds.isEmpty()) {
            // An empty input still leaves a non-null map on the result. So when the first item has
            // no sounds, the result gets an empty map instead of null.
            if (localeSounds.sounds == null) localeSounds.sounds = new HashMap<>();
            return;
        }
        if (localeSounds.sounds == null || localeSounds.sounds.isEmpty()) {
            // A shallow copy: the lists are shared with the source item until appended to below,
            // which first copies them.
            localeSounds.sounds = new HashMap<>(sounds);
            return;
        }
        Set<Map.Entry<String, List<SoundInfo>>> entrySet = sounds.entrySet();
        for (Map.Entry<String, List<SoundInfo>> entry:entrySet) {
            String locale = entry.getKey();
            if (localeSounds.sounds.containsKey(locale)) {
                List<SoundInfo> soundInfoList = localeSounds.sounds.get(locale);
                // The existing list is copied before appending, so a list borrowed from an input
                // item by the shallow copy above is not changed. Example: the result has en with
                // s1 and the item has en with s2, so en becomes a new list of s1 then s2.
                soundInfoList = soundInfoList == null ? new ArrayList<SoundInfo>() : new ArrayList<>(soundInfoList);
                localeSounds.sounds.put(locale, soundInfoList);
                soundInfoList.addAll(entry.getValue());
            } else {
                // A locale new to the result takes the item's list itself. That list is copied
                // only if a later item appends to it.
                localeSounds.sounds.put(locale, entry.getValue());
            }
        }
    }

}

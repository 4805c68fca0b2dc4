/*
 * Process-wide wrapper over one private SharedPreferences file that stores the API key and a
 * unique id as strings. init must run before getInstance, which throws otherwise. Later init calls
 * keep the first instance and its context.
 */
package is.leap.android.creator;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private final SharedPreferences prefs;
    private static PrefsStore instance;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
    }

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("leap_creator_shared_pref", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance() {

        if (instance == null) {
            throw new RuntimeException("Make sure to call init at-least once.");
        }
        return instance;
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    private String getString(String key, String defaultValue) {
        // Any exception while reading, such as a non-string value stored under the key, returns
        // the default instead.
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public String getApiKey() {
        return getString("leap_api_key", null);
    }

    public void setApiKey(String apiKey) {
        putValue("leap_api_key", apiKey);
    }

    public void putValue(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        edit().putString(key, value).apply();
    }

    public String getUniqueId() {
        return getString("leap_unique_id", null);
    }

    public void setUniqueId(String uniqueId) {
        putValue("leap_unique_id", uniqueId);
    }
}

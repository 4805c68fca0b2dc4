/*
 * Manages four private preferences files and typed helpers to read and write them. The singleton
 * must be created with init before getInstance is called. Reads swallow errors and return
 * defaults, and writes go through long-lived editors using apply. Per-assist counters, JSON flag
 * maps and project termination flags all live in leapPrefs.
 */
package leap.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesHolder {
    public final SharedPreferences leapPrefs;
    public final SharedPreferences disabledProjectPrefs;
    public final SharedPreferences.Editor leapEditor;
    public final SharedPreferences.Editor propertyEditor;
    public final SharedPreferences propertyPrefs;
    public final SharedPreferences.Editor disabledProjectEditor;


    /**
     * This field is static but reassigned by every constructor call, so it always points at the
     * file opened by the latest construction.
     */
    public static SharedPreferences analyticsPrefs;
    public static PreferencesHolder instance;

    public PreferencesHolder(Context applicationContext) {
        leapPrefs = applicationContext.getSharedPreferences("leap_shared_pref", Context.MODE_PRIVATE);
        analyticsPrefs = applicationContext.getSharedPreferences("leap_analytics_shared_pref", Context.MODE_PRIVATE);
        disabledProjectPrefs = applicationContext.getSharedPreferences("leap_disabled_project_shared_pref", Context.MODE_PRIVATE);
        propertyPrefs = applicationContext.getSharedPreferences("leap_property_shared_pref", Context.MODE_PRIVATE);
        // Each editor is created once and reused for every write to its file.
        leapEditor = leapPrefs.edit();
        propertyEditor = propertyPrefs.edit();
        disabledProjectEditor = disabledProjectPrefs.edit();

        //noinspection unused
        SharedPreferences.Editor ignored = analyticsPrefs.edit();
    }

    public static synchronized PreferencesHolder getInstance() {
        if (instance == null) {
            // Thrown until init has run at least once.
            throw new RuntimeException("Make sure to call init at-least once.");
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        // Only the first call's context is used; later calls are ignored.
        if (instance == null)
            instance = new PreferencesHolder(context);
    }

    /**
     * Any read failure, such as the key holding a non-int value, yields def instead of an
     * exception.
     */
    public final int getInt(SharedPreferences pref, String name, int def) {
        try {
            return pref.getInt(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The def argument is ignored: a missing key or any read error returns null.
     */
    public final String getString(SharedPreferences pref, String name, @SuppressWarnings("SameParameterValue") String def) {
        try {
            return pref.getString(name, null);
        } catch (Exception e) {
            return null;
        }
    }

    public final void putInt(SharedPreferences.Editor editor, String name, int value) {
        // apply queues the write to disk without waiting for it.
        editor.putInt(name, value).apply();
    }

    public final void putBoolean(SharedPreferences.Editor editor, String name, boolean value) {
        editor.putBoolean(name, value).apply();
    }

    public final void putJson(SharedPreferences.Editor editor, String name, JSONObject value) {
        editor.putString(name, value.toString()).apply();
    }

    /**
     * Returns null both for null input and for text that is not a valid JSON object.
     */
    public final JSONObject parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * The stored value under key is a JSON object of assistId to true, for example {"12":true}. An
     * unreadable or missing value starts a fresh object.
     */
    public final void setFlag(String key, String assistId) {
        JSONObject flags = parseJson(getString(leapPrefs, key, null));
        if (flags == null) {
            flags = new JSONObject();
        }
        // An id that is already flagged returns early, so no redundant write happens.
        if (flags.optBoolean(assistId)) {
            return;
        }
        try {
            flags.put(assistId, true);
        } catch (JSONException ignored) {
        }
        putJson(leapEditor, key, flags);
    }

    @SuppressWarnings("SameParameterValue")
    public final SparseBooleanArray loadBooleanArray(String key) {
        // A missing or malformed value reaches JsonUtils as null, since parseJson returns null for
        // both.
        JSONObject json = parseJson(getString(leapPrefs, key, null));
        try {
            return JsonUtils.jsonToSparseBooleanArray(json);
        } catch (JSONException e) {
            return new SparseBooleanArray();
        }
    }

    public int getDismissFrequency(int assistId) {
        // For example, assist 7 reads "n_dismiss_by_user_assist_frequency_7", defaulting to 0.
        return getInt(leapPrefs, "n_dismiss_by_user_assist_frequency_" + assistId, 0);
    }

    public int getSessionFrequency(int assistId) {
        return getInt(leapPrefs, "n_session_assist_frequency_" + assistId, 0);
    }

    public long getLong(SharedPreferences pref, String name, long def) {
        try {
            return pref.getLong(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A project counts as active unless its termination flag is stored as true. A read error also
     * leaves it active.
     */
    public boolean isProjectActive(String projectId) {
        String key = "project_termination_event_" + projectId;
        boolean terminated = false;
        try {
            terminated = leapPrefs.getBoolean(key, false);
        } catch (Exception ignored) {
        }
        return !terminated;
    }

    public void terminateProject(String projectId) {
        String key = "project_termination_event_" + projectId;
        // After this, isProjectActive returns false for the same projectId.
        putBoolean(leapEditor, key, true);
    }
}

/*
 * A process-wide singleton wraps one private SharedPreferences file, "sleep_sound_prefs", with
 * typed getters and setters. The setters use apply, so a following getter sees the new value at
 * once while the disk write happens asynchronously. getPreferences exposes the underlying object
 * for callers that need commit, as LocaleHelper does.
 */
package melvilor.relaxandsleep.whitenoise.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static SharedPrefs instance;
    private SharedPreferences preferences;

    protected SharedPrefs(final Context context) {
        preferences = context.getSharedPreferences("sleep_sound_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call opens the file; later calls return that same instance
     * whatever context they pass.
     */
    public static SharedPrefs getInstance(final Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }

    public void setBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setString(final String key, final String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(final String key, final int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(final String key, final long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setInt(final String key, final int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Stores a long value, asynchronously writes value to disk
     */
    public void setLong(final String key, final long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

}

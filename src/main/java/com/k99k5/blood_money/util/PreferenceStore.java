/*
 * Keeps int settings in the app's default SharedPreferences, written and read by key;
 * MainActivityTest reads the saved realm back under "server" through it.
 */
package com.k99k5.blood_money.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, kept in its default SharedPreferences. */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void put(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    public int get(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
}

/*
 * getInstance creates the single instance on first call and keeps it in a static field, so every
 * caller shares one wrapper over the default SharedPreferences. The method is synchronized so two
 * threads cannot each create one.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One instance per process over the app's default SharedPreferences.
 */
public class SharedPreferenceUtility {
    private static SharedPreferenceUtility instance;
    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        // The application context is used so the static instance never holds on to the caller's
        // Activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized SharedPreferenceUtility getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferenceUtility(context);
        }
        return instance;
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but the new value can be read at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}

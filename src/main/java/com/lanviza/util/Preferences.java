/*
 * Reads, writes and removes strings in the SDK's SharedPreferences file, the one InstallationId
 * also uses; writes go through apply, so memory updates at once and disk later.
 */
package com.lanviza.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.session.PreferencesStore;

/**
 * Static access to the SDK's SharedPreferences file.
 */
public class Preferences {

    private static SharedPreferences get(Context context) {
        // Mode 0 is MODE_PRIVATE.
        return context.getApplicationContext().getSharedPreferences(PreferencesStore.PREFERENCES_NAME, 0);
    }

    public static String getString(Context context, String key, String def) {
        return get(context).getString(key, def);
    }

    public static String getStringOrEmpty(Context context, String key) {
        // A missing key gives an empty string instead of null.
        return getString(context, key, "");
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}

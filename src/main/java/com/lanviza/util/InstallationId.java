package com.lanviza.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.session.PreferencesStore;

import java.util.UUID;

/**
 * A random id created on first use and kept for the life of the installation.
 */
public class InstallationId {
    /**
     * Synchronized so two first calls cannot each create and store a different id.
     */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PreferencesStore.PREFERENCES_NAME, 0);
        String id = prefs.getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("installationId", id).commit();
        }
        return id;
    }
}

package com.lanviza.modules.crash;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.session.PreferencesStore;
import com.lanviza.util.CapturedFrame;

import org.json.JSONObject;

/**
 * Remembers across launches that the app crashed and when. The stored pair is cleared once a
 * session start has carried it; the values read first stay for the rest of the process.
 */
public class CrashState extends BaseLifecycleCallbacks {
    private static final String CRASHED_KEY = "lastSessionCrashed";
    private static final String CRASH_TIME_KEY = "crashTime";

    /**
     * Boolean so that null can mean "not read yet".
     */
    private Boolean crashed;
    private long crashTime;

    public boolean hasCrashed(Context context) {
        load(context);
        return crashed;
    }

    public long getCrashTime(Context context) {
        load(context);
        return crashTime;
    }

    /**
     * Reads the preferences once per instance. Later writes by onCrash or onSessionStart do not
     * change what hasCrashed and getCrashTime return.
     */
    private synchronized void load(Context context) {
        if (crashed == null) {
            SharedPreferences prefs = prefs(context);
            crashed = prefs.getBoolean(CRASHED_KEY, false);
            crashTime = prefs.getLong(CRASH_TIME_KEY, 0);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PreferencesStore.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCrash(Context context, CapturedFrame frame) {
        // commit, not apply: the process is about to die
        prefs(context).edit().putBoolean(CRASHED_KEY, true).putLong(CRASH_TIME_KEY, System.currentTimeMillis()).commit();
    }

    @Override
    public void onSessionStart(Context context, JSONObject initResponse) {
        // Loads before clearing, so this process still reports the previous crash after the keys
        // are gone.
        load(context);
        prefs(context).edit().remove(CRASHED_KEY).remove(CRASH_TIME_KEY).apply();
    }
}

/*
 * Wraps the app's shared preferences for session setup. The constructor reads project, build and
 * server endpoint from a server init response, and syncs options and tester credentials between
 * that response and the stored values. Options are stored with the build id they were saved under,
 * so a cached copy is used only for the same build. Static helpers read and write three separate
 * preference files: the main one, one for an endpoint with an expiry date, and one for auto-update
 * version info. Previous session tokens are stored per app token and removed when read.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.session.update.VersionInfo;
import com.lanviza.util.StringTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesStore {

    public static final String PREFERENCES_NAME = "lanviza.preferences";

    private final int projectId;
    private final int buildId;
    private final String serverEndpoint;
    private final SharedPreferences preferences;
    private String options;
    private int testerId;
    private String secret = "";

    private static final String ENDPOINT_PREFS = "lanviza.endpoint";
    private static final String AUTOUPDATE_PREFS = "lanviza.autoupdate";
    private final String apiToken;

    public PreferencesStore(Context context, JSONObject initResponse, String apiToken) throws JSONException {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, 0);
        // optInt and optString fall back to -1 and an empty string when keys are missing, so a
        // bare response still builds a store.
        this.projectId = initResponse.optInt("project", -1);
        this.buildId = initResponse.optInt("build", -1);
        this.serverEndpoint = initResponse.optString("serverEndpoint", "");
        this.apiToken = apiToken;

        // Starts from the cached options for this build. A response with options replaces and
        // saves them. One without removes the stored copy but leaves this in-memory value as
        // loaded.
        options = loadCachedOptions();

        if (initResponse.has("options")) {
            options = initResponse.getString("options");
            saveOptions(options);
        } else {
            clearOptions();
        }

        // Stored tester id, or 0 if none, unless the response carries new credentials.
        testerId = preferences.getInt("testerId", 0);

        // New credentials override and are persisted; getInt and getString throw JSONException if
        // the credentials object lacks testerId or secret.
        if (initResponse.has("credentials")) {
            JSONObject credentials = initResponse.getJSONObject("credentials");
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    private String loadCachedOptions() {
        SharedPreferences prefs = getPreferences();
        int cachedBuildId = prefs.getInt("buildId", -1);
        // Cached options count only when saved under the current build id. For example, a cached
        // 12 with a current 12 returns the stored options, while a cached 11 returns an empty
        // string.
        if (cachedBuildId != -1 && cachedBuildId == buildId) {
            return prefs.getString("options", "");
        } else {
            return "";
        }
    }

    /**
     * Reads without the build check, and gives null rather than an empty string when nothing is
     * stored.
     */
    public static String readOptions(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferencesStore.PREFERENCES_NAME, 0)
                .getString("options", null);
    }

    public static int readTesterId(Context context) {
        return context.getApplicationContext().getSharedPreferences(PreferencesStore.PREFERENCES_NAME, 0)
                .getInt("testerId", 0);
    }

    /**
     * SimpleDateFormat is not thread safe, so getEndpoint, which any caller thread may run, parses
     * with this shared instance under its lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Returns the saved endpoint, or the fallback when none is saved, unless a stored expiration
     * date has passed or cannot be parsed. In either of those cases it returns the fallback. With
     * no expiration stored, the endpoint never expires. A yyyy-MM-dd date parses to midnight in
     * the default time zone, so it counts as passed from the start of that day.
     */
    public static String getEndpoint(Context context, String fallbackEndpoint) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ENDPOINT_PREFS, 0);
        String endpoint = prefs.getString(StringTable.ENDPOINT_KEY, fallbackEndpoint);
        String expiration_date = prefs.getString(StringTable.ENDPOINT_EXPIRATION_KEY, null);
        if (expiration_date != null) {
            boolean expired;
            try {
                Date now = new Date();
                Date date;
                synchronized (DATE_FORMAT) {
                    date = DATE_FORMAT.parse(expiration_date);
                }
                expired = now.after(date);
            } catch (Exception e) {
                return fallbackEndpoint;
            }
            if (expired) return fallbackEndpoint;
        }

        return endpoint;
    }

    /**
     * apply writes asynchronously, unlike the commit used by the other writers in this class.
     */
    public static void saveEndpoint(Context context, String endpoint, String expiration_date) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ENDPOINT_PREFS, 0);
        prefs.edit()
            .putString(StringTable.ENDPOINT_KEY, endpoint)
            .putString(StringTable.ENDPOINT_EXPIRATION_KEY, expiration_date)
            .apply();
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    private static String readAutoUpdateInfo(Context context) {
        return context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS, 0)
                .getString("autoUpdateInfo", null);
    }

    /**
     * The version is serialized to JSON by VersionInfo and written synchronously with commit.
     */
    public static void saveAutoUpdateInfo(Context context, long newBuildVersion) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(AUTOUPDATE_PREFS, 0);
        VersionInfo info = new VersionInfo(newBuildVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("autoUpdateInfo", info.toJson());
        editor.commit();
    }

    public static void clearAutoUpdateInfo(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(AUTOUPDATE_PREFS, 0).edit();
        // Stores an empty JSON object rather than removing the key, so readAutoUpdateVersion parses
        // "{}" instead of null.
        editor.putString("autoUpdateInfo", "{}");
        editor.commit();
    }

    /**
     * Parses the stored JSON, which is null if never saved or "{}" after a clear; how those map to
     * a version is decided by VersionInfo.
     */
    public static Long readAutoUpdateVersion(Context context) {
        return VersionInfo.fromJson(readAutoUpdateInfo(context)).getLastKnownVersion();
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("options", options);
        // Storing the build id beside the options is what lets loadCachedOptions reject them after
        // a build change.
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public void clearOptions() {
        // Removes only the options; the stored build id stays.
        getPreferences().edit().remove("options").commit();
    }

    public String getOptions() {
        return options;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    /**
     * The key is the fixed prefix plus the token, or the bare prefix when the token is null. The
     * stored token is removed as it is read, so a second call returns null.
     */
    public String consumePreviousSessionToken(String apiToken) {
        String key = "previousSessionToken";
        if (apiToken != null) {
            key += apiToken;
        }
        SharedPreferences prefs = getPreferences();
        String previousToken = prefs.getString(key, null);

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();

        return previousToken;
    }

    /**
     * Uses the same key scheme as consumePreviousSessionToken, so a token saved under one app
     * token is read back only with that same token.
     */
    public void savePreviousSessionToken(String sessionToken, String appToken) {
        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, sessionToken);
        editor.commit();
    }

}

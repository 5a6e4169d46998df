package com.lanviza.core;

import com.lanviza.capture.HiddenViewRegistry;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.platform.http.HttpClientFactory;
import com.lanviza.session.PreferencesStore;
import com.lanviza.session.SessionController;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.Encryptor;

import org.json.JSONObject;

/**
 * Read-only view of the running SDK that the session controller hands to its parts.
 */
public interface Session {
    boolean isHooked();

    PreferencesStore getPreferencesStore();

    SessionController getSessionController();

    String getFilesDirPath();

    JSONObject getDeviceDataJson();

    boolean isSessionActive();

    long getStartTime();

    String getSessionUrl();

    String getUserId();

    String getUserName();

    String getBaseUrl();

    String getCurrentToken();

    String getPlatformType();

    String getVersionCode();

    String getDeviceModel();

    String getPackageHash();

    String getPackageName();

    String getTesterId();

    String getSdkVersion();

    String getDeviceId();

    /** The last screen name the app set. */
    String getCurrentScreen();

    /** Battery percent, or -1 if unknown. */
    int getBatteryLevel();

    /** "wifi", "mobile" or "none". */
    String getNetworkType();

    /**
     * Callers here check this for null before reading options.
     */
    Settings getSettings();

    HttpClientFactory getHttpFactory();

    /**
     * Events are recorded by adding them to this queue; BatteryTracker does so.
     */
    EventQueue getEventSender();

    EndpointClient getEndpointClient();

    HiddenViewRegistry getHiddenViewRegistry();

    JSONObject getUserDataJson();

    /**
     * Null when no key is set. AudioRecorder then sends samples unencrypted.
     */
    Encryptor getEncryptor();
}

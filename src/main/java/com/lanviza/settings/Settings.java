/*
 * Answers a session's settings from the map its parser built, where a bare name maps to null and
 * "name=value" maps to its value. Flags test only whether the name is present. Numeric settings
 * parse the value and fall back to a default when it is missing or not a number. Four flags are
 * always false.
 */
package com.lanviza.settings;

import com.lanviza.platform.http.NetworkState;
import com.lanviza.util.StringTable;

import java.util.Map;

/**
 * Feature flags of a session, built by {@link SettingsParser} from the server's option string: an
 * option is on when its name is present, and "name=value" gives it a value.
 */
public class Settings {
    private final Map<String, String> options;

    Settings(Map<String, String> options) {
        this.options = options;
    }

    /**
     * Uses containsKey rather than get, so a bare option with a null value still counts as
     * present.
     */
    public boolean hasOption(String name) {
        return options.containsKey(name);
    }

    private String getValue(String name) {
        return options.get(name);
    }

    /**
     * A bare or missing option hands parseDouble a null, which throws a NullPointerException.
     * That, like a NumberFormatException from a bad value, is caught and gives the default.
     */
    private double getNumber(String name, double defaultValue) {
        try {
            return Double.parseDouble(getValue(name));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public boolean isShakeFeedbackEnabled() {
        return hasOption(StringTable.SHAKE_OPTION);
    }

    public boolean isBackgroundRecordingEnabled() {
        return hasOption(StringTable.RECORD_ON_BACKGROUND_OPTION);
    }

    /** "video=wifi" records only while on wifi; "disable-video-recording" turns video off. */
    public boolean isVideoEnabled() {
        // Example: a video value of "wifi" while off Wi-Fi gives false. A bare video option, or
        // any other value, gives true without the Wi-Fi check.
        return hasOption(StringTable.VIDEO_OPTION) && !hasOption(StringTable.DISABLE_VIDEO_RECORDING_OPTION)
                && (!"wifi".equals(getValue(StringTable.VIDEO_OPTION)) || NetworkState.isWifiConnected());
    }

    public boolean isScreenshotsEnabled() {
        return isVideoEnabled();
    }

    public long getScreenshotInterval() {
        // Seconds become milliseconds: 0.5 gives 500, and a missing value gives 1000.
        return (long) (getNumber(StringTable.SCREENSHOT_INTERVAL_OPTION, 1) * 1000);
    }

    public float getScreenshotScale() {
        return (float) getNumber(StringTable.VIDEO_RESCALE_OPTION, 1);
    }

    public int getJpegQuality() {
        // The cast truncates, so 72.9 gives 72.
        return (int) getNumber(StringTable.VIDEO_JPEG_QUALITY_OPTION, 80);
    }

    public boolean shouldIncludeMask() {
        return hasOption(StringTable.VIEWTREE_OPTION);
    }

    public boolean shouldIncludeSelectors() {
        return hasOption(StringTable.TEXT_ON_SCREEN_OPTION);
    }

    public boolean isPixelCopyEnabled() {
        return hasOption(StringTable.ENABLE_PIXELCOPY_OPTION);
    }

    public boolean isLegacyEnabled() {
        return false;
    }

    public boolean isLogEnabled() {
        return false;
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public boolean isVerbose() {
        return false;
    }

    public boolean isLogcatEnabled() {
        return hasOption(StringTable.LOGCAT_METRIC);
    }

    public boolean isNetworkStateEnabled() {
        return hasOption(StringTable.NETWORK_METRIC);
    }

    public boolean isPerformanceEnabled() {
        return hasOption(StringTable.CPU_METRIC);
    }

    public boolean isActivityTrackingEnabled() {
        return hasOption(StringTable.MEMORY_METRIC);
    }

    public boolean isPhoneStateEnabled() {
        return hasOption(StringTable.PHONE_SIGNAL_METRIC);
    }

    public boolean isWifiEnabled() {
        return hasOption(StringTable.WIFI_METRIC);
    }

    public boolean isLocationEnabled() {
        return hasOption(StringTable.GPS_METRIC);
    }

    public boolean isSessionTrackingEnabled() {
        return hasOption(StringTable.SESSION_LENGTH_METRIC);
    }

    /** "session-length=<seconds>" in milliseconds; -1 means no limit. */
    public long getSessionLength() {
        // This option also turns session tracking on. Example: 90 gives 90000 ms, while a
        // negative, missing or non-numeric value gives -1.
        double seconds = getNumber(StringTable.SESSION_LENGTH_METRIC, -1);
        return seconds < 0 ? -1 : (long) (seconds * 1000);
    }

    public boolean isWifiOnly() {
        return hasOption(StringTable.DATA_ONLY_WIFI_OPTION);
    }

    public int getMaxFeedbacks() {
        // A value above Integer.MAX_VALUE narrows to Integer.MAX_VALUE, the same as the
        // missing-option default.
        return (int) getNumber(StringTable.MAX_SHAKES_ALLOWED_OPTION, Integer.MAX_VALUE);
    }
}

package com.lanviza;

/**
 * Receives session and auto-update state changes; register it with
 * {@link LanviZaApi#addSessionListener}.
 */
public interface SessionStateListener {
    /**
     * There are no default methods, so each listener must implement every callback, even unused
     * ones.
     */
    void onSessionStarted(String sessionUrl);

    void onSessionStopped();

    void onSessionFailed();

    /** The maximum session length, in seconds, was reached. */
    void onSessionLengthReached(long seconds);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateAvailable(String downloadUrl);

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDismissed();
}

/*
 * Holds the SDK's log tag; the class cannot be instantiated.
 */
package com.lanviza;

/**
 * SDK-wide constants.
 */
public final class Config {
    public static final String TAG = "LanviZa";
    public static final String LOG_TAG = TAG;

    private Config() {
    }
}

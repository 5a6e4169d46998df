package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

/**
 * App-level lifecycle events derived from the activity callbacks.
 */
public interface ActivityLifecycleListener {
    /** The first activity of the app started. */
    void onAppForeground();

    /** The last activity of the app stopped. */
    void onAppBackground(Context context);

    /**
     * Forwarded for every activity that pauses.
     */
    void onActivityPaused(Activity activity);

    /**
     * Forwarded for every resume, before any onScreenChanged.
     */
    void onActivityResumed(Activity activity);

    /** A resumed activity is of another class than the previous one. */
    void onScreenChanged(String screenName);
}

package com.lanviza.core;

import android.app.Activity;

/**
 * Knows the activity on screen.
 */
public interface ActivityTracker {
    /** The last resumed activity that has not been paused or destroyed, or null. */
    Activity getCurrentActivity();
}

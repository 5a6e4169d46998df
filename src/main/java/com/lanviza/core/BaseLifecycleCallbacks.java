/*
 * Turns activity callbacks into app-level events. startedCount yields foreground and background,
 * the resume and pause pair keeps currentActivity and previousActivity, and lastScreen filters
 * resumes down to screen changes. Built with the no-argument constructor it has no listener, so it
 * only tracks activities. Its own listener methods and module hooks do nothing until a subclass
 * overrides them.
 */
package com.lanviza.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lanviza.util.CapturedFrame;

import org.json.JSONObject;

import java.io.File;

/**
 * Registered with the Application, it tracks the current activity and forwards app-level events
 * to its listener. Its no-op listener methods and module hooks are the base for lifecycle
 * listeners and for the modules registered with {@link com.lanviza.util.EventQueue}.
 */
public class BaseLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ActivityLifecycleListener, ActivityTracker {
    private Context context;
    private ActivityLifecycleListener listener;
    /**
     * Volatile so that getCurrentActivity on another thread sees the latest resume or pause.
     */
    private volatile Activity currentActivity;
    private volatile Activity previousActivity;
    private String lastScreen;
    /**
     * The number of activities started and not yet stopped.
     */
    private int startedCount = 0;

    public BaseLifecycleCallbacks() {
    }

    public BaseLifecycleCallbacks(Context context, ActivityLifecycleListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Activity getPreviousActivity() {
        return previousActivity;
    }

    /** The update dialog is dismissed on every pause, so none is showing when an activity resumes. */
    public boolean isShowingUpdate() {
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Fires only on the step from 0 to 1: A starts (1, foreground), B starts (2), A stops (1)
        // and nothing is sent.
        if (startedCount++ == 0 && listener != null) {
            listener.onAppForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Tracked before the listener check, so getCurrentActivity works without a listener.
        currentActivity = activity;
        if (listener == null) return;
        listener.onActivityResumed(activity);
        String screen = activity.getClass().getName();
        // lastScreen starts null, so the first resume always reports; resuming an activity of the
        // same class again reports nothing.
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            listener.onScreenChanged(screen);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the current activity is moved to previous; a pause of any other activity leaves
        // both fields alone.
        if (currentActivity == activity) {
            previousActivity = activity;
            currentActivity = null;
        }
        if (listener != null) listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is never taken below zero, so a stop without a recorded start does not send
        // background.
        if (startedCount > 0 && --startedCount == 0 && listener != null) {
            listener.onAppBackground(context);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the references to a destroyed activity.
        if (currentActivity == activity) currentActivity = null;
        if (previousActivity == activity) previousActivity = null;
    }

    @Override
    public void onAppForeground() {
    }

    @Override
    public void onAppBackground(Context context) {
    }

    @Override
    public void onScreenChanged(String screenName) {
    }

    /** The server accepted a session start. */
    public void onSessionStart(Context context, JSONObject initResponse) {
    }

    public void onSessionStop() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFile(File file) {
    }

    public void onCrash(Context context, CapturedFrame frame) {
    }
}

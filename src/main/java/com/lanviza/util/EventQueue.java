package com.lanviza.util;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.modules.logs.LogSink;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands session, activity and crash events on to every registered module, in registration order.
 */
public class EventQueue {
    /**
     * Copy-on-write, so modules can register while an event is delivered. A loop sees the list as
     * it was when the loop began.
     */
    private final List<BaseLifecycleCallbacks> modules = new CopyOnWriteArrayList<>();
    private LogSink logSink;

    public void register(BaseLifecycleCallbacks module) {
        modules.add(module);
    }

    /** No module listens to the start of a handshake. */
    public void onSessionStarting(Context context) {
    }

    public void onSessionStarted(Context context, JSONObject response) {
        // A module that throws stops delivery to the modules registered after it.
        for (BaseLifecycleCallbacks module : modules) module.onSessionStart(context, response);
    }

    public void onSessionStopped() {
        for (BaseLifecycleCallbacks module : modules) module.onSessionStop();
    }

    /** No module listens to the offline switch. */
    public void onOffline() {
    }

    public void addException(Throwable throwable) {
        for (BaseLifecycleCallbacks module : modules) module.onException(throwable);
    }

    /** Log lines go to the sink that turns the app's log into events. */
    public void setLogSink(LogSink logSink) {
        this.logSink = logSink;
    }

    /** A line carries no level or tag, so it is taken as logEntry takes its lines, at level V. */
    public void addLogLine(String line) {
        // Dropped while no sink is set. The timestamp is the moment the line is added.
        if (logSink != null) logSink.onLogEvent(System.currentTimeMillis(), "V", null, line);
    }

    public void addFile(File file) {
        for (BaseLifecycleCallbacks module : modules) module.onFile(file);
    }

    public void onCrash(Context context, CapturedFrame frame) {
        for (BaseLifecycleCallbacks module : modules) module.onCrash(context, frame);
    }

    public void onActivityPaused(Activity activity) {
        for (BaseLifecycleCallbacks module : modules) module.onActivityPaused(activity);
    }

    public void onActivityResumed(Activity activity) {
        for (BaseLifecycleCallbacks module : modules) module.onActivityResumed(activity);
    }
}

package com.lanviza.session;

import android.view.View;

import com.lanviza.capture.HiddenViewRegistry;
import com.lanviza.capture.TouchTracker;
import com.lanviza.events.LogEvent;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.DotResources;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Periodic task to capture touch events. Rebinds touch trackers to the current root views
 * each time it runs.
 */
public class TouchScanTask extends TimerTask {

    final SessionController controller;
    final EventQueue eventQueue;
    final Settings config;
    final HiddenViewRegistry hiddenViews;
    /**
     * The trackers of the last run; they are also close hooks, so that a session stop ends them.
     */
    private final List<TouchTracker.TouchCallback> trackers = new ArrayList<>();

    public TouchScanTask(SessionController controller, EventQueue eventQueue,
            Settings config, HiddenViewRegistry hiddenViews) {
        this.controller = controller;
        this.eventQueue = eventQueue;
        this.config = config;
        this.hiddenViews = hiddenViews;
    }

    @Override
    public void run() {
        // Holds the controller's lock for the whole rebind so pause, resume and stop cannot see
        // the listener set half replaced.
        synchronized(controller) {
            // Get all current root views.
            View[] activityViews = DotResources.getRootViews();
            // With no root views the existing trackers are kept as they are.
            if (activityViews == null) {
                return;
            }

            // Remove all existing touch listeners.
            controller.removeListenersOfType(TouchTracker.TouchCallback.class);
            for (TouchTracker.TouchCallback old : trackers) {
                controller.removeCloseHook(old);
            }
            trackers.clear();
            int index = 0;
            // For each view, create a new touch tracker, and bind the listeners.
            for (View activityView : activityViews) {
                TouchTracker.TouchCallback tracker = TouchTracker.attach(activityView, eventQueue, config, hiddenViews);
                // New trackers take on the controller's paused state; otherwise a rebind during a
                // pause would restart touch capture.
                if (controller.isPaused()) {
                    tracker.pause();
                }
                controller.addListener(tracker);
                controller.addCloseHook(tracker);
                trackers.add(tracker);
                index++;
            }

            // The count logged equals the number of root views bound on this run.
            eventQueue.addEvent(new LogEvent(LogEvent.LogLevel.I, "Listening touches: " + index));
        }
    }
}

/*
 * On each update while the session is active, queues a tracker event with the controller's elapsed
 * time divided by 1000. While the session is inactive, nothing is queued and the controller is not
 * asked.
 */
package com.lanviza.modules.metrics.trackers;

import com.lanviza.core.Session;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records how long the active session has run, in seconds.
 */
public class SessionTracker extends MetricTracker {
    private final Session session;

    public SessionTracker(EventQueue sender, Session session) {
        super(sender);
        this.session = session;
    }

    @Override
    public void update() {
        if (!session.isSessionActive()) return;
        HashMap<String, Object> data = new HashMap<>(1);
        data.put("duration", session.getSessionController().getElapsedTime() / 1000);
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_TRACKER, data));
    }
}

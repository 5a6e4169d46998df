/*
 * Each update either posts a probe to the main thread or, while a probe is pending, checks how
 * long it has waited. postedAt is shared with the main thread, where the probe reads its delay
 * from it and then resets it to -1 so the next probe can be posted.
 */
package com.lanviza.modules.metrics.trackers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Measures how long the main thread takes to run a posted probe. A probe still waiting after
 * five seconds is recorded once as the app not responding.
 */
public class ViewTracker extends MetricTracker {
    private static final long ANR_MS = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile long postedAt = -1;
    private boolean anrReported = false;

    public ViewTracker(EventQueue sender) {
        super(sender);
    }

    @Override
    public void update() {
        long pending = postedAt;
        if (pending >= 0) {
            // Example: a probe posted at uptime 10000 and still pending at 15001 has waited 5001
            // ms, so the ANR type is recorded once. anrReported stops later updates for that same
            // probe from recording it again.
            if (!anrReported && SystemClock.uptimeMillis() - pending > ANR_MS) {
                anrReported = true;
                sender.recordType(BackgroundEvent.META_TYPE_APP_NOT_RESPONDING);
            }
            return;
        }
        anrReported = false;
        postedAt = SystemClock.uptimeMillis();
        main.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> data = new HashMap<>(1);
                data.put("delayMs", SystemClock.uptimeMillis() - postedAt);
                postedAt = -1;
                sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_RESPONSIVENESS, data));
            }
        });
    }
}

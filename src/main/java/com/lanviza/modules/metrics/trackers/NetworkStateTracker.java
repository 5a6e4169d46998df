/*
 * Reads this app's total received and sent byte counters on each update and queues a throughput
 * event with the change since the previous reading. The first supported reading only sets the
 * baseline, and an unchanged reading queues nothing.
 */
package com.lanviza.modules.metrics.trackers;

import android.net.TrafficStats;
import android.os.Process;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records the bytes this app received and sent since the previous reading, when there were any.
 */
public class NetworkStateTracker extends MetricTracker {
    private long lastRx = -1;
    private long lastTx = -1;

    public NetworkStateTracker(EventQueue sender) {
        super(sender);
    }

    @Override
    public void update() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) return;
        // A change in either counter is enough. Example: a last reading of 1000/200 and a new one
        // of 1500/200 queue rx 500 and tx 0.
        if (lastRx >= 0 && (rx != lastRx || tx != lastTx)) {
            HashMap<String, Object> data = new HashMap<>(2);
            data.put("rx", rx - lastRx);
            data.put("tx", tx - lastTx);
            sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_NETWORK_THROUGHPUT, data));
        }
        lastRx = rx;
        lastTx = tx;
    }
}

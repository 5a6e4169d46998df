/*
 * Samples /proc/self/stat on each update and queues one CPU event. It also adds the byte totals
 * that record() has gathered since the previous update, then resets them to zero. record() and the
 * read-and-reset both lock this object, so bytes added from other threads are neither lost nor
 * counted twice.
 */
package com.lanviza.modules.metrics.trackers;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.StringTable;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Records this process's CPU times, thread count and state from /proc/self/stat, with the bytes
 * the SDK itself moved since the previous reading.
 */
public class PerformanceTracker extends MetricTracker {
    private long received = 0;
    private long sent = 0;

    public PerformanceTracker(EventQueue sender) {
        super(sender);
    }

    public synchronized void record(long received, long sent) {
        this.received += received;
        this.sent += sent;
    }

    @Override
    public void update() {
        String stat;
        // A failed read skips this update, and the byte totals are kept for a later one.
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/self/stat"))) {
            stat = in.readLine();
        } catch (IOException e) {
            return;
        }
        // the fields after "(name)" start at field 3, the state
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split(" ");
        HashMap<String, Object> data = new HashMap<>(6);
        data.put(StringTable.STATE_KEY, fields[0]);
        data.put(StringTable.USER_TIME_KEY, Long.parseLong(fields[11]));
        data.put(StringTable.SYSTEM_TIME_KEY, Long.parseLong(fields[12]));
        data.put(StringTable.THREADS_KEY, Integer.parseInt(fields[17]));
        synchronized (this) {
            data.put("received", received);
            data.put("sent", sent);
            received = 0;
            sent = 0;
        }
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_CPU_INFO, data));
    }
}

package com.lanviza.modules.metrics;

import com.lanviza.upload.EventQueue;

/**
 * One device reading that {@link MetricsCollector} takes every second; its events go to the sender.
 */
public abstract class MetricTracker {
    protected final EventQueue sender;

    protected MetricTracker(EventQueue sender) {
        this.sender = sender;
    }

    /**
     * Runs on the timer thread. If it throws, MetricsCollector logs it and the next tracker still
     * runs.
     */
    public abstract void update();

    /**
     * Does nothing by default.
     */
    public void stop() {
    }
}

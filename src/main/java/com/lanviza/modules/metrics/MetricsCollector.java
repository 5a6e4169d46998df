package com.lanviza.modules.metrics;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Timer task that updates every tracker on each run, unless the session is paused.
 */
public class MetricsCollector extends TimerTask implements CaptureReporter, EventSink {
    /**
     * Copy-on-write, so trackers can be added while the timer is iterating.
     */
    private final List<MetricTracker> trackers = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;

    public void add(MetricTracker tracker) {
        trackers.add(tracker);
    }

    @Override
    public void run() {
        if (paused) return;
        for (MetricTracker tracker : trackers) {
            try {
                tracker.update();
            } catch (Throwable t) {
                Log.e(Config.TAG, "Metric update failed in " + tracker.getClass().getSimpleName(), t);
            }
        }
    }

    @Override
    public void stop() {
        // cancel() prevents future runs but does not stop a run already in progress.
        cancel();
        for (MetricTracker tracker : trackers) {
            tracker.stop();
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}

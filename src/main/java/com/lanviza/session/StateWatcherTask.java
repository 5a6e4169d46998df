/*
 * Timer task that sends a description of the library's threads as an info log event and flushes
 * the queue, but only when it differs from the description last sent. pause and resume gate the
 * runs for a while; stop disables them for good, since nothing clears that flag.
 */
package com.lanviza.session;

import com.lanviza.events.LogEvent;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;
import com.lanviza.util.ThreadUtils;

import java.util.TimerTask;

class StateWatcherTask extends TimerTask implements EventSink, CaptureReporter {
    /**
     * volatile because callers set these flags while run executes on the timer's thread.
     */
    private volatile boolean paused = false;
    private volatile boolean disabled = false;
    private EventQueue sink;

    /**
     * A first snapshot equal to this initial "[]" is not reported.
     */
    private String lastSnapshot = "[]";

    StateWatcherTask(EventQueue sink) {
        super();
        this.sink = sink;
    }

    @Override
    public void run() {
        if (paused || disabled) {
            return;
        }

        String snapshot = ThreadUtils.describeLanvizaThreads();

        // only report when the snapshot changed since the last run
        if (!lastSnapshot.equals(snapshot)) {
            sink.addEvent(new LogEvent(LogEvent.LogLevel.I, snapshot));
            sink.flush();

            lastSnapshot = snapshot;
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

    @Override
    public void stop() {
        disabled = true;
    }
}

/*
 * Each run builds a fresh session check. The check is queued, the queue flushed and the task
 * stopped only when the check reports a status bar height; earlier runs discard their check.
 * Pausing skips runs without ending the polling. Stopping marks the task finished and cancels its
 * schedule on the timer.
 */
package com.lanviza.session;

import com.lanviza.events.SessionCheck;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;

import java.util.TimerTask;

/**
 * Periodic task that queues a {@link com.lanviza.events.SessionCheck} event once it is ready to be sent,
 * flushes the queue and then stops itself.
 */
class PollingTask extends TimerTask implements EventSink, CaptureReporter {

    private final EventQueue eventQueue;
    private boolean paused = false;
    private boolean finished = false;

    PollingTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        if (paused || finished) {
            return;
        }

        SessionCheck sessionCheckEvent = new SessionCheck();
        if (sessionCheckEvent.hasStatusBarHeight()) {
            eventQueue.addEvent(sessionCheckEvent);
            eventQueue.flush();
            stop();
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
        finished = true;
        // The finished flag keeps run a no-op even if it is invoked again after cancellation.
        cancel();
    }
}

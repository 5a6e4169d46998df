/*
 * Pause, resume and stop only toggle the two flags checked at the start of run. Stop does not
 * cancel the timer task, so later scheduled runs still fire but return at once.
 */
package com.lanviza.session;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;

import java.util.TimerTask;

/**
 * Task that appends a {@link BackgroundEvent} and flushes the queue on each run.
 */
class IdleTask extends TimerTask implements EventSink, CaptureReporter {

    private boolean paused = false;
    /**
     * Never cleared once set, so a stopped task stays inert even after resume.
     */
    private boolean finished = false;
    private EventQueue eventQueue;

    IdleTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        if (paused || finished) return;
        eventQueue.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_NOP));
        eventQueue.flush();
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
    }

}

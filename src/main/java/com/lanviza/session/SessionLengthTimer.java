/*
 * Ends a session once it reaches the configured maximum length. The task is scheduled on the
 * shared timer for that length. On expiry it notifies every state listener with the length in
 * seconds, optionally queues a length event, and calls the expiry callback. Run skips when already
 * expired or stopped, while expire and expireSilently notify without that check. reschedule stops
 * this instance and returns a fresh one scheduled for a full length, since a java.util.Timer will
 * not schedule the same TimerTask twice.
 */
package com.lanviza.session;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.SessionStateListener;
import com.lanviza.events.SessionLengthEvent;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.EventSink;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SessionLengthTimer extends TimerTask implements EventSink {

    private EventQueue eventQueue;
    private Settings config;
    private List<SessionStateListener> listeners;
    /**
     * Set by any expiry or by stop, and read by run to skip; volatile so the timer thread sees it.
     */
    private volatile boolean expired = false;
    private Timer timer;
    private ExpiryCallback callback;

    public SessionLengthTimer(EventQueue eventQueue, Settings config, Timer timer,
            List<SessionStateListener> listeners, ExpiryCallback callback) {
        this.eventQueue = eventQueue;
        this.config = config;
        this.listeners = listeners;
        this.timer = timer;
        this.callback = callback;
    }

    private void notifyExpired(boolean generateEvent) {
        expired = true;
        Log.v(Config.LOG_TAG, "Session is longer than limit of " + Math.floor(config.getSessionLength()) + " miliseconds");
        for (SessionStateListener listener : listeners) {
            // The configured length in milliseconds is divided by 1000, so 600000 becomes 600.
            listener.onSessionLengthReached(config.getSessionLength() / 1000);
        }
        if (generateEvent) {
            eventQueue.addEvent(new SessionLengthEvent(config.getSessionLength()/1000));
        }
        callback.onExpired();
    }

    @Override
    public final synchronized void run() {
        if (expired) return;
        expire();
    }

    public final synchronized void expireSilently() {
        notifyExpired(false);
    }

    public final synchronized void expire() {
        notifyExpired(true);
    }

    @Override
    public final synchronized void stop() {
        expired = true;
    }

    /**
     * Callers must keep the returned timer, because this instance stays stopped afterwards.
     */
    public SessionLengthTimer reschedule() {
        SessionLengthTimer newTimer;
        synchronized(this) {
            stop();
            newTimer = new SessionLengthTimer(eventQueue, config, timer, listeners, callback);
            timer.schedule(newTimer, config.getSessionLength());
        }
        return newTimer;
    }

    public void schedule() {
        timer.schedule(this, config.getSessionLength());
    }

    public interface ExpiryCallback {
        void onExpired();
    }
}

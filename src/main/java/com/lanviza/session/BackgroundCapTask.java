/*
 * Decides, on a single run, whether a session that went to the background has been away too long.
 * The constructor records the controller's elapsed time. The run compares the time since then with
 * the controller's session timeout. At or past the timeout it queues a cap event and ends the
 * session through the length timer or the stop callback. Otherwise it expires the length timer
 * when the controller says the session should not continue. Either way it cancels the timer it was
 * given.
 */
package com.lanviza.session;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.events.SessionCapEvent;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.StoppableTask;

import java.util.Timer;

public class BackgroundCapTask extends StoppableTask {

    private final Timer timer;
    private final SessionController controller;
    private final long startTime;
    private final EventQueue eventQueue;
    /**
     * Volatile guard that is set inside the synchronized run, so any later run of this task
     * returns at once.
     */
    private volatile boolean ran = false;
    private final SessionLengthTimer lengthTimer;
    private final SessionLengthTimer.ExpiryCallback stopCallback;

    public BackgroundCapTask(SessionController controller, Timer timer, EventQueue eventQueue, SessionLengthTimer lengthTimer,
            SessionLengthTimer.ExpiryCallback stopCallback) {
        super();
        // Marks the elapsed time at construction, so later checks measure only the time spent
        // since then.
        startTime = controller.getElapsedTime();
        this.controller = controller;
        this.timer = timer;
        this.eventQueue = eventQueue;
        this.lengthTimer = lengthTimer;
        this.stopCallback = stopCallback;
    }

    @Override
    public void stop() {
        super.stop();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public synchronized void run() {
        Log.d(Config.LOG_TAG, "Background task run");
        if (ran) return;
        ran = true;
        Log.d(Config.LOG_TAG, "Checking if session should be stopped " + (controller.getElapsedTime() - startTime) + " " + controller.getSessionTimeout());
        if (controller.getElapsedTime() - startTime >= controller.getSessionTimeout()) {
            Log.d(Config.LOG_TAG, "Sending session background cap event");
            // The cap is stamped at the mark plus the timeout, in seconds. For example, a mark of
            // 60000 ms and a timeout of 300000 ms gives 360.
            eventQueue.addEvent(new SessionCapEvent((startTime + controller.getSessionTimeout()) / 1000));
            // Without a length timer (no maximum length) the session is stopped directly.
            if (lengthTimer != null) lengthTimer.expireSilently();
            else stopCallback.onExpired();
        } else if (!controller.shouldContinue() && lengthTimer != null) {
            lengthTimer.expire();
        }
        if (timer != null) timer.cancel();
    }
}

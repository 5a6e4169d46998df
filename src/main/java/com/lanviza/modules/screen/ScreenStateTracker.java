/*
 * When a session starts, registers a receiver on the application context for screen off, screen on
 * and user present broadcasts. When the session stops, it unregisters the receiver and clears its
 * state. Screen off pauses the controller only if it was running, and remembers that it did so.
 * The next screen on or user present resumes the controller and clears that mark.
 */
package com.lanviza.modules.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.session.SessionController;

import org.json.JSONObject;

/**
 * Pauses the session while the screen is off, and resumes it when the screen comes back on,
 * unless something else had paused it.
 */
public class ScreenStateTracker extends BaseLifecycleCallbacks {
    private final Session session;
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Set only by this tracker's own pause, so a session paused by other code is never resumed
     * here.
     */
    private boolean pausedByScreen = false;

    public ScreenStateTracker(Session session) {
        this.session = session;
    }

    @Override
    public synchronized void onSessionStart(Context context, JSONObject initResponse) {
        // A second start while the receiver is registered keeps that receiver and does not
        // register another.
        if (receiver != null) return;
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                SessionController controller = session.getSessionController();
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (!controller.isPaused()) {
                        pausedByScreen = true;
                        controller.pause();
                    }
                } else if (pausedByScreen) {
                    pausedByScreen = false;
                    controller.resume();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void onSessionStop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            pausedByScreen = false;
        }
    }
}

/*
 * Watches signal strength and call state through a listener registered with the telephony manager,
 * and polls the operator name on each update. Each change is queued through send() as an event
 * with one key. The listener is built and registered in a runnable posted to the main thread.
 * stop() posts its unregistration to the same handler, so when stop follows the constructor, the
 * unregistration runs after the registration.
 */
package com.lanviza.modules.metrics.trackers;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records changes of signal level, call state and network operator. The phone listener is made
 * on the main thread, which has a Looper for its callbacks.
 */
public class PhoneStateTracker extends MetricTracker {
    private final TelephonyManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PhoneStateListener listener;
    /**
     * getLevel() never returns -1, so the first signal callback always queues an event.
     */
    private int lastLevel = -1;
    /**
     * Starts null, so the first non-null operator name is always queued.
     */
    private String lastOperator;

    public PhoneStateTracker(EventQueue sender, TelephonyManager manager) {
        super(sender);
        this.manager = manager;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        int level = signalStrength.getLevel();
                        if (level != lastLevel) {
                            lastLevel = level;
                            send(BackgroundEvent.EVENT_TYPE_PHONE_SIGNAL, "level", level);
                        }
                    }

                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        // Unlike the signal level, every call state callback is queued, even a
                        // repeated state.
                        send(BackgroundEvent.EVENT_TYPE_PHONE_CALL, "state", state);
                    }
                };
                PhoneStateTracker.this.manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    private void send(int type, String key, Object value) {
        HashMap<String, Object> data = new HashMap<>(1);
        data.put(key, value);
        sender.addEvent(new BackgroundEvent(type, data));
    }

    @Override
    public void update() {
        String operator = manager.getNetworkOperatorName();
        // A null name is skipped and the last name is kept. equals is called on the new name, so a
        // null lastOperator does no harm.
        if (operator != null && !operator.equals(lastOperator)) {
            lastOperator = operator;
            send(BackgroundEvent.EVENT_TYPE_TELEPHONY_OPERATOR, "name", operator);
        }
    }

    @Override
    public void stop() {
        main.post(new Runnable() {
            @Override
            public void run() {
                // listener is only written on the main thread, where this runnable also runs, so
                // this read sees the registration's write.
                if (listener != null) {
                    manager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
            }
        });
    }
}

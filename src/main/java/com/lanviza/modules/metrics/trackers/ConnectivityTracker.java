package com.lanviza.modules.metrics.trackers;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.events.NetworkStatePermissionEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

/**
 * Records each change between wifi, mobile and no connection. Without ACCESS_NETWORK_STATE it
 * records the missing permission once and then stays quiet.
 */
public class ConnectivityTracker extends MetricTracker {
    private final ConnectivityManager manager;
    /**
     * The last recorded type; -1 before any reading.
     */
    private int last = -1;
    private boolean denied = false;

    public ConnectivityTracker(EventQueue sender, ConnectivityManager manager) {
        super(sender);
        this.manager = manager;
    }

    @Override
    public void update() {
        // Once permission was found missing, this instance never asks again.
        if (denied) return;
        int type;
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Connected and not wifi counts as mobile, whatever the actual transport.
            type = info == null || !info.isConnected() ? BackgroundEvent.META_TYPE_NO_CONNECTION
                    : info.getType() == ConnectivityManager.TYPE_WIFI ? BackgroundEvent.META_TYPE_WIFI_CONNECTION
                    : BackgroundEvent.META_TYPE_MOBILE_CONNECTION;
        } catch (SecurityException e) {
            denied = true;
            sender.addEvent(new NetworkStatePermissionEvent());
            return;
        }
        if (type != last) {
            last = type;
            sender.recordType(type);
        }
    }
}

/*
 * On each update, reads the current Wi-Fi connection and queues an event with its RSSI, level and
 * link speed. It does so only when the level or the speed differs from the last values sent.
 */
package com.lanviza.modules.metrics.trackers;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records the Wi-Fi signal level and link speed when either changes.
 */
public class WifiStateTracker extends MetricTracker {
    private final NetworkState networkState;
    private int lastLevel = -1;
    private int lastSpeed = -1;

    public WifiStateTracker(EventQueue sender, NetworkState networkState) {
        super(sender);
        this.networkState = networkState;
    }

    @Override
    public void update() {
        WifiInfo info = networkState.getWifiInfo();
        // A network id of -1 means no network is joined, so nothing is queued and the last values
        // are kept.
        if (info == null || info.getNetworkId() == -1) return;
        int level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
        // The level runs 0 to 4, so an RSSI change within one level at the same speed queues
        // nothing. The -1 starting values make the first connected reading always queue.
        if (level == lastLevel && info.getLinkSpeed() == lastSpeed) return;
        lastLevel = level;
        lastSpeed = info.getLinkSpeed();
        HashMap<String, Object> data = new HashMap<>(3);
        data.put("rssi", info.getRssi());
        data.put("level", level);
        data.put("linkSpeed", lastSpeed);
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_WIFI, data));
    }
}

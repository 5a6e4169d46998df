/*
 * Holds one static instance built by init() from the connectivity and Wi-Fi managers. Each init
 * replaces it, and getInstance returns null until the first init. isWifiConnected reads that
 * static instance itself, while getWifiInfo asks this instance's Wi-Fi manager for the current
 * connection.
 */
package com.lanviza.platform.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's connectivity, from the managers handed to init().
 */
public class NetworkState {
    private static NetworkState instance;

    private final ConnectivityManager connectivity;

    private final WifiManager wifi;

    private NetworkState(ConnectivityManager connectivity, WifiManager wifi) {
        this.connectivity = connectivity;
        this.wifi = wifi;
    }

    public static void init(ConnectivityManager connectivity, WifiManager wifi) {
        instance = new NetworkState(connectivity, wifi);
    }

    public static NetworkState getInstance() {
        return instance;
    }

    /**
     * False before init, or when the network state may not be read.
     */
    public static boolean isWifiConnected() {
        try {
            // Before init, instance is null and this line throws a NullPointerException, which the
            // catch turns into false.
            NetworkInfo info = instance.connectivity.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public WifiInfo getWifiInfo() {
        return wifi.getConnectionInfo();
    }
}

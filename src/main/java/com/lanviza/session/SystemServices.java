/*
 * Looks up a fixed set of Android system services once from a context and keeps them in
 * package-visible final fields. Other session code can then read them without repeated lookups.
 * Each field holds what getSystemService returned, cast to its manager type, and may be null where
 * a service is absent.
 */
package com.lanviza.session;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Holds the instances of different system services.
 */
class SystemServices {

    final ActivityManager activityManager;
    final TelephonyManager telephonyManager;
    final SensorManager sensorManager;
    final PackageManager packageManager;
    final LocationManager locationManager;
    final WifiManager wifiManager;
    final ConnectivityManager connectivityManager;

    /**
     * The lint suppression concerns looking up WifiManager through a context that may not be the
     * application context.
     */
    @SuppressLint("WifiManagerPotentialLeak")
    SystemServices(Context context) {
        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

}

package com.lanviza.modules.metrics.trackers;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records the location the app sets, or else the last known GPS fix, when it changes.
 */
public class LocationTracker extends MetricTracker {
    private final LocationManager manager;
    private Location location;
    private Location last;

    public LocationTracker(EventQueue sender, LocationManager manager) {
        super(sender);
        this.manager = manager;
    }

    /**
     * Synchronized with update(), so a reading sees either the old or the new location.
     */
    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public synchronized void update() {
        // A location set by the app wins, and the last GPS fix is used only while none is set.
        Location current = location;
        if (current == null && manager != null) {
            try {
                current = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) { }
        }
        // Compared by identity: a new Location object with the same coordinates counts as a
        // change, and the same object changed in place does not.
        if (current == null || current == last) return;
        last = current;
        HashMap<String, Object> data = new HashMap<>(5);
        data.put("lat", current.getLatitude());
        data.put("lon", current.getLongitude());
        data.put("accuracy", current.getAccuracy());
        data.put("altitude", current.getAltitude());
        data.put("speed", current.getSpeed());
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_GPS, data));
    }
}

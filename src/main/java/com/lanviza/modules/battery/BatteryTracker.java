/*
 * On session start, when the battery option is set, registers a receiver for the battery
 * broadcast; on stop it unregisters it. Each broadcast is reduced to a level/status/plugged key,
 * and only a key unlike the last one queues a BackgroundEvent. Both methods are synchronized, so a
 * start and a stop do not interleave.
 */
package com.lanviza.modules.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.util.StringTable;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * While a session with the "battery" option runs, records the battery level, status and power
 * source each time one of them changes.
 */
public class BatteryTracker extends BaseLifecycleCallbacks {
    private final Session session;
    private Context context;
    private BroadcastReceiver receiver;
    private String last;

    public BatteryTracker(Session session) {
        this.session = session;
    }

    @Override
    public synchronized void onSessionStart(Context context, JSONObject initResponse) {
        // A receiver already set means a start with no stop in between, and that start does
        // nothing.
        if (receiver != null || session.getSettings() == null || !session.getSettings().hasOption(StringTable.BATTERY_METRIC)) {
            return;
        }
        // The application context is kept because unregisterReceiver must be called on the same
        // context.
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The level as a percent: level 45 of scale 50 gives 90; a missing or non-positive
                // scale counts as 100.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / (scale > 0 ? scale : 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                String state = level + "/" + status + "/" + plugged;
                // Temperature and voltage are not in the key, so a change in them alone records
                // nothing.
                if (state.equals(last)) return;
                last = state;
                HashMap<String, Object> data = new HashMap<>(5);
                data.put("level", level);
                data.put("status", status);
                data.put("plugged", plugged);
                data.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
                data.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
                session.getEventSender().addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_BATTERY, data));
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public synchronized void onSessionStop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            // Clearing last lets the next session record its first reading.
            last = null;
        }
    }
}

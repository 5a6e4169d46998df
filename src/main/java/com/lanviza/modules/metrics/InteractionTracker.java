package com.lanviza.modules.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.upload.EventQueue;

import java.util.HashMap;

/**
 * Records the user leaving the app through the home or recent-apps key, and screenshots taken
 * on the device. Registering again first drops the earlier registration.
 */
public class InteractionTracker {
    private Context receiverContext;
    private BroadcastReceiver receiver;
    private Context observerContext;
    private ContentObserver observer;

    public synchronized void registerReceivers(Context context, final EventQueue sender) {
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Only the home and recent-apps reasons are recorded; the broadcast's other
                // reasons are ignored.
                if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                    HashMap<String, Object> data = new HashMap<>(1);
                    data.put("kind", reason);
                    sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_USER_INTERACTION, data));
                }
            }
        };
        // The application context is used so no Activity is held, and it is kept because
        // unregistering needs the same context.
        receiverContext = context.getApplicationContext();
        receiverContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public synchronized void registerObservers(Context context, final EventQueue sender) {
        unregisterObserver();
        // Change callbacks are delivered on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                sender.recordType(BackgroundEvent.META_TYPE_DEVICE_SCREENSHOT_TAKEN);
            }
        };
        observerContext = context.getApplicationContext();
        // true also covers descendant URIs, so every change notified for external images is
        // recorded.
        observerContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public synchronized void unregister() {
        unregisterReceiver();
        unregisterObserver();
    }

    /**
     * Called with the lock held. Does nothing when no receiver is registered.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void unregisterObserver() {
        if (observer != null) {
            observerContext.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}

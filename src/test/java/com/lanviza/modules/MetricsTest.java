/*
 * Checks that the trackers chosen by the server's options each put their events on the session,
 * that a missing permission leaves a marker event instead, and that location and audio reach the
 * server only when their options are on. Each test sets options on the stub server, starts a
 * session and polls the server's recorded events. types() folds type and meta codes into one set
 * of integers so a single containment check covers both kinds.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.lanviza.AudioSample;
import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetricsTest extends StubTestBase {
    /**
     * Folds each recorded event into one integer. An event with a meta code of zero or more is
     * stored as its negated meta, and any other event as its type, so meta 10 becomes -10 while an
     * event with negative meta and type 14 stays 14.
     */
    private Set<Integer> types(StubServer.Session session) {
        Set<Integer> types = new HashSet<>();
        for (StubServer.Event e : server.events(session.token)) {
            types.add(e.meta() >= 0 ? -e.meta() : e.type);
        }
        return types;
    }

    private Set<Integer> awaitTypes(StubServer.Session session, Integer... wanted) {
        Set<Integer> all = new HashSet<>(java.util.Arrays.asList(wanted));
        // The lambda yields null while any wanted code is missing, so await keeps polling until
        // the set covers them all.
        await(() -> types(session).containsAll(all) ? true : null);
        return types(session);
    }

    @Test
    public void enabledTrackersQueueTheirEvents() {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        server.setOptions(APP_TOKEN, "network,cpu,memory,phone-signal,wifi,session-length,battery");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.example.Main");
        // A fake running task gives the tracker a top activity to report.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setNetworkId(1);
        shadowOf(wifi).setRssi(-50);
        // A connected wifi with network id 1 and RSSI -50 gives the wifi tracker a connection to
        // read.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        StubServer.Session session = startSession();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The broadcast is sticky, so a receiver registered after this send still gets level 42 of
        // scale 100.
        app.sendStickyBroadcast(battery);
        // cpu 14, memory 2, foreground process 10, operator 17, wifi 19, session 22, responsiveness 20, battery 7
        Set<Integer> types = awaitTypes(session, 14, 2, 10, 17, 19, 22, 20, 7);
        assertTrue(types.toString(), types.containsAll(java.util.Arrays.asList(14, 2, 10, 17, 19, 22, 20, 7)));
        // With the phone permission granted and wifi access left alone, neither meta 10 nor meta 9
        // may appear.
        assertFalse(types.contains(-10));
        assertFalse(types.contains(-9));
    }

    @Test
    public void missingPermissionsRecordTheirEventsAndOptionsOffRunNoTracker() {
        shadowOf(app).denyPermissions("android.permission.ACCESS_WIFI_STATE");
        server.setOptions(APP_TOKEN, "phone-signal,wifi");
        StubServer.Session session = startSession();
        // The negative codes are meta events 10 and 9, expected here because READ_PHONE_STATE is
        // not granted and wifi state access is denied; type 20 arrives even though no option names
        // it.
        Set<Integer> types = awaitTypes(session, -10, -9, 20);
        assertTrue(types.toString(), types.containsAll(java.util.Arrays.asList(-10, -9, 20)));
        // Every other tracker's code, including 8 and 13, must be missing because its option is
        // off.
        for (int off : new int[] {14, 2, 10, 17, 19, 22, 7, 8, 13}) {
            assertFalse(types.toString(), types.contains(off));
        }
    }

    @Test
    public void setLocationAndAudioFollowTheirOptions() {
        Location plain = new Location("gps");
        plain.setLatitude(1.5);
        // The first session runs with neither gps nor record-audio set, so its location and audio
        // calls must leave nothing on the server.
        StubServer.Session off = startSession();
        sdk.setLocation(plain);
        sdk.addAudioSample(new AudioSample(new byte[] {1, 2, 3}));
        sdk.stop();
        idle();

        server.setOptions(APP_TOKEN, "gps,record-audio");
        // Restarts the SDK only while the first session is the server's only one and no URL is
        // held, then yields the second session once the SDK reports a URL.
        StubServer.Session on = await(() -> {
            if (sdk.getSessionUrl() == null && server.sessions().size() == 1) sdk.start(app, APP_TOKEN);
            return server.sessions().size() > 1 && sdk.getSessionUrl() != null ? server.sessions().get(1) : null;
        });
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        sdk.setLocation(here);
        sdk.addAudioSample(new AudioSample(new byte[] {4, 5, 6}));
        List<StubServer.Event> gps = await(() -> server.awaitEvents(on.token, e -> e.type == 6, 100));
        assertEquals(52.5, gps.get(0).data.optDouble("lat"), 0.0001);
        // Audio samples are uploaded through the screenshot channel, marked by a type field of "1"
        // and carrying the sample's bytes unchanged.
        StubServer.Screenshot audio = await(() -> server.screenshots(on.token)).get(0);
        assertEquals("1", audio.fields.get("type"));
        assertArrayEquals(new byte[] {4, 5, 6}, audio.image);

        // Checked last so the off session has had the whole run to receive any stray upload.
        assertTrue(server.awaitEvents(off.token, e -> e.type == 6, 100).isEmpty());
        assertTrue(server.screenshots(off.token).isEmpty());
    }
}

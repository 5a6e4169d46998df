/*
 * Robolectric tests checking that the SDK keeps event batches as files in the app's files
 * directory when a start fails, a batch upload fails or data may only go over Wi-Fi, and that
 * those files later reach the stub server and disappear. Each test sets failures on the server
 * with setHttpError (status 0 clears one) or setOptions, drives sdk through start, logEntry, flush
 * and stop, and polls with await for files, events, starts or resumes. Saved names are expected as
 * lanviza-events.<token>.<six digits>, the token being a session token or "anonymous-" plus
 * digits.
 */
package com.lanviza.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.lanviza.StubTestBase;
import com.lanviza.session.SessionController2;
import com.lanviza.stubs.StubServer;
import com.lanviza.util.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Batches go to files while the server can't be reached or Wi-Fi is missing, and are sent later. */
public class OfflineTest extends StubTestBase {

    /**
     * Matches on name prefix only: "" selects every event file, and a prefix ending in "." keeps
     * one session token from matching a longer one that begins with it.
     */
    private File[] eventFiles(String token) {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-events." + token));
    }

    @Test
    public void aFailedStartWritesAnonymousFilesThatTheNextStartRenamesAndSends() {
        // With startSession answering 503 there is no session token, so the logged entry is
        // expected in a file named with an anonymous token.
        server.setHttpError("startSession", 503);
        sdk.start(app, APP_TOKEN);
        sdk.logEntry("offline", "kept on disk");
        File[] saved = await(() -> {
            File[] files = eventFiles("anonymous-");
            return files.length == 0 ? null : files;
        });
        assertEquals(1, saved.length);
        // The first saved file of the run is expected to carry sequence number 000001.
        assertTrue(saved[0].getName().matches("lanviza-events\\.anonymous-\\d+\\.000001"));

        // Once starts succeed, the test expects a meta event of data.type 1 under the new token,
        // no anonymous file left, and the offline text among the new session's events.
        server.setHttpError("startSession", 0);
        StubServer.Session s = startSession();
        List<StubServer.Event> offline = await(() -> server.awaitEvents(s.token, e -> e.meta() == 1, 100));
        assertFalse(offline.isEmpty());
        assertEquals(0, eventFiles("anonymous-").length);
        assertNotNull(EventUploadTest.find(server.events(s.token), e -> e.type == 1
                && "kept on disk".equals(e.data.optString("text"))));
    }

    @Test
    public void eventsInMemoryWhenAnOfflineSessionStopsReachTheServerOnTheNextLaunch() {
        server.setHttpError("startSession", 503);
        // two offline launches: the second saves its files beside those of the first
        for (int run = 0; run < 2; run++) {
            // A fresh controller stands for a new launch and needs the endpoint set again.
            if (run > 0) {
                sdk = new SessionController2();
                sdk.setEndpoint(server.baseUrl());
            }
            // Counting the files left by the first run lets each run wait for its own new file.
            int before = eventFiles("anonymous-").length;
            sdk.start(app, APP_TOKEN);
            await(() -> eventFiles("anonymous-").length == before ? null : true);
            for (int i = 0; i < 10; i++) {
                sdk.logEntry("offline", "line " + run + i);
            }
            sdk.stop();
            // Stop is expected to write the ten in-memory entries as another file, so a run needs
            // at least before + 2 files: 2 after the first run, 4 after the second.
            assertNotNull(await(() -> eventFiles("anonymous-").length < before + 2 ? null : true));
        }

        server.setHttpError("startSession", 0);
        sdk = new SessionController2();
        sdk.setEndpoint(server.baseUrl());
        startSession();
        assertEquals(0, await(() -> {
            SystemClock.sleep(500); // the uploader's handler runs on the paused clock
            // The empty prefix waits until files of every token are gone.
            return eventFiles("").length == 0 ? 0 : null;
        }).intValue());
        List<String> lines = new java.util.ArrayList<>();
        for (StubServer.Session s : server.sessions()) {
            server.events(s.token).stream().filter(e -> "offline".equals(e.data.optString("tag")))
                    .forEach(e -> lines.add(e.data.optString("text")));
        }
        assertEquals(20, lines.size());
        assertEquals(20, new java.util.HashSet<>(lines).size());
    }

    @Test
    public void aFailedBatchIsSavedUnderTheSessionTokenAndResent() {
        StubServer.Session s = startSession();
        server.setHttpError("sendEvents", 500);
        // The test expects these 64 entries to produce an upload that fails with 500 and is saved
        // under the session token.
        for (int i = 0; i < 64; i++) {
            sdk.logEntry("batch", "line " + i);
        }
        File[] saved = await(() -> {
            File[] files = eventFiles(s.token + ".");
            return files.length == 0 ? null : files;
        });
        assertTrue(saved[0].getName().matches("lanviza-events\\." + s.token + "\\.\\d{6}"));
        server.setHttpError("sendEvents", 0);
        assertFalse(await(() -> server.awaitEvents(s.token, e -> e.type == 1 && "line 63".equals(e.data.optString("text")), 100)).isEmpty());
        assertEquals(0, await(() -> eventFiles(s.token + ".").length == 0 ? 0 : null).intValue());

        // a batch that fails after stop() is saved under the same token
        server.setHttpError("sendEvents", 500);
        sdk.logEntry("batch", "last line");
        sdk.stop();
        assertNotNull(await(() -> eventFiles(s.token + ".").length == 0 ? null : true));
    }

    @Test
    public void backgroundUploaderSendsFilesOfEarlierRunsOldestFirst() throws Exception {
        // The older run began ten minutes ago and the newer one a minute after it.
        long older = System.currentTimeMillis() - 600000, newer = older + 60000;
        // The newer run is written first, so the expected order can only come from the times in
        // the names and file dates.
        File second = writeRun("anonymous-" + newer, "second run");
        File first = writeRun("anonymous-" + older, "first run");
        // Dating each file one second after its start time is expected to yield a reported
        // duration of 1000 ms.
        first.setLastModified(older + 1000);
        second.setLastModified(newer + 1000);

        StubServer.Session live = startSession();
        // the earlier runs' files wait on disk while this session's own events go out
        sdk.logEntry("now", "live");
        sdk.flush();
        assertFalse(await(() -> server.awaitEvents(live.token, e -> e.type == 1 && "live".equals(e.data.optString("text")), 100)).isEmpty());
        // Only starts sent with isOffline "1" are collected, and polling continues until both
        // earlier runs have started.
        List<Map<String, String>> offline = await(() -> {
            SystemClock.sleep(500); // the uploader's handler runs on the paused clock
            List<Map<String, String>> starts = new java.util.ArrayList<>();
            for (Map<String, String> f : server.starts()) {
                if ("1".equals(f.get("isOffline"))) starts.add(f);
            }
            return starts.size() < 2 ? null : starts;
        });
        assertEquals(String.valueOf(older), offline.get(0).get("startTime"));
        assertEquals("1000", offline.get(0).get("duration"));
        assertEquals(String.valueOf(newer), offline.get(1).get("startTime"));
        // Index 0 is the live session, so index 1 is the first session issued for a saved run,
        // expected to be resumed once.
        StubServer.Session run = server.sessions().get(1);
        assertEquals(1, run.resumed);
        assertEquals("first run", await(() -> server.events(run.token)).get(0).data.getString("text"));
        assertEquals(0, await(() -> {
            SystemClock.sleep(500);
            return eventFiles("").length == 0 ? 0 : null;
        }).intValue());
    }

    private File writeRun(String token, String text) throws Exception {
        File file = new File(app.getFilesDir(), "lanviza-events." + token + ".000001");
        // One level-I log event of type 1 at ts 0.5, in the same JSON shape that sendEvents
        // parses.
        FileUtils.writeFile(file.getPath(), ("{\"events\":[{\"id\":1,\"type\":1,\"ts\":0.5,\"data\":{\"level\":\"I\",\"tag\":\"t\",\"text\":\""
                + text + "\"}}]}").getBytes("UTF-8"));
        return file;
    }

    @Test
    public void withDataOnlyOnWifiBatchesWaitOnDiskUntilWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is made the active one before the session starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        server.setOptions(APP_TOKEN, "data-only-wifi");
        StubServer.Session s = startSession();
        for (int i = 0; i < 64; i++) {
            sdk.logEntry("wifi", "line " + i);
        }
        assertNotNull(await(() -> eventFiles(s.token + ".").length == 0 ? null : true));
        // A 10 ms check that no wifi-tagged event has reached the server while on mobile data.
        assertTrue(server.awaitEvents(s.token, e -> e.type == 1 && "wifi".equals(e.data.optString("tag")), 10).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(await(() -> server.awaitEvents(s.token, e -> e.type == 1 && "line 63".equals(e.data.optString("text")), 100)).isEmpty());
    }
}

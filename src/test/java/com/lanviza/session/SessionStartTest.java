/*
 * Exercises starting a session: the start request's fields, the session URL, listener callbacks
 * and crash handler install. It also covers argument and permission checks, a rejected token, a
 * server redirect to a stored endpoint, and a refused start. Heard, shared with the lifecycle
 * tests, records each callback as a string in arrival order.
 */
package com.lanviza.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.lanviza.SessionStateListener;
import com.lanviza.StubTestBase;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SessionStartTest extends StubTestBase {

    /** Records what a listener hears, in order. */
    static class Heard implements SessionStateListener {
        /**
         * Wrapped by synchronizedList because callbacks may arrive off the test thread while the
         * test reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public void onSessionStarted(String url) { calls.add("started " + url); }
        public void onSessionStopped() { calls.add("stopped"); }
        public void onSessionFailed() { calls.add("failed"); }
        public void onSessionLengthReached(long seconds) { calls.add("length " + seconds); }
        public void onNoAutoUpdateAvailable() { calls.add("noUpdate"); }
        public void onAutoUpdateAvailable(String url) { calls.add("update " + url); }
        public void onAutoUpdateDownloadStarted() { calls.add("download"); }
        public void onAutoUpdateDownloadFailed() { calls.add("downloadFailed"); }
        public void onAutoUpdateDismissed() { calls.add("dismissed"); }
    }

    @Test
    public void startOpensSessionAndEndsThePreviousOne() throws Exception {
        // The same value must come back from getSessionTimeout once the session is open.
        server.setBackgroundTimeout(APP_TOKEN, 120000);
        Heard heard = new Heard();
        sdk.addSessionListener(heard);
        sdk.start(app, APP_TOKEN, Collections.singletonMap("ignore-auto-update", "true"));
        String url = await(() -> sdk.getSessionUrl());
        StubServer.Session first = server.sessions().get(0);
        // The session URL is the base URL with "services/" swapped for "sessions/", plus the
        // token, so a base ending in /services/ with token abc gives /sessions/abc.
        assertEquals(server.baseUrl().replace("services/", "sessions/") + first.token, url);
        // The started callback is the first the listener hears, and it carries that same URL.
        assertEquals("started " + url, heard.calls.get(0));
        assertTrue(CrashHandler.isInstalled());
        assertEquals(120000, sdk.getSession().getSessionTimeout());

        Map<String, String> req = server.starts().get(0);
        assertEquals(APP_TOKEN, req.get("apiKey"));
        assertNotNull(req.get("deviceId"));
        assertNotNull(req.get("versionCode"));
        // sdkVersion is compared as a fixed string.
        assertEquals("20200608-96bf37b-1.11.0", req.get("sdkVersion"));
        assertTrue(new JSONObject(req.get("options")).getBoolean("ignore-auto-update"));
        // deviceData must be a non-empty JSON object.
        assertTrue(new JSONObject(req.get("deviceData")).length() > 0);

        sdk.logEntry("tag", "line");
        // logEntry is uploaded as a type 1 event on the session.
        assertFalse(await(() -> server.awaitEvents(first.token, e -> e.type == 1, 0)).isEmpty());

        // the next start of this installation ends the first session on the server
        sdk.stop();
        assertTrue(heard.calls.contains("stopped"));
        sdk.start(app, APP_TOKEN);
        // The server marks the first token ended only once the second start arrives, so the test
        // waits on endedSessions, not on stop.
        assertEquals(first.token, await(() -> server.endedSessions().isEmpty() ? null : server.endedSessions().get(0)));
        assertEquals(2, server.sessions().size());
    }

    @Test
    public void startArgumentsAndPermissionAreChecked() {
        // A null context or null token fails at once with NullPointerException.
        try { sdk.start(null, APP_TOKEN); fail(); } catch (NullPointerException expected) { }
        try { sdk.start(app, null); fail(); } catch (NullPointerException expected) { }
        shadowOf(app).denyPermissions("android.permission.INTERNET");
        sdk.start(app, APP_TOKEN);
        // Without INTERNET the start is dropped: no app token is kept and another start is still
        // allowed.
        assertTrue(sdk.canStartSession());
        assertNull(sdk.appToken);
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        sdk.start(app, APP_TOKEN);
        // Once a start is under way, further starts are barred, and one with a different token
        // throws.
        assertFalse(sdk.canStartSession());
        try { sdk.start(app, "other-token"); fail(); } catch (InvalidParameterException expected) { }
        // Waits for the session to open so the test ends with it established.
        await(() -> sdk.getSessionUrl());
    }

    @Test
    public void wrongTokenStartsNothing() {
        Heard heard = new Heard();
        sdk.addSessionListener(heard);
        sdk.start(app, "unknown-token");
        // canStartSession turning true again marks that the failed attempt has finished.
        await(() -> sdk.canStartSession() ? "finished" : null);
        // Exactly one start request reaches the server, no session is created and no callback
        // fires; the only trace is an error log under the tag LanviZa.
        assertEquals(1, server.starts().size());
        assertTrue(server.sessions().isEmpty());
        assertTrue(heard.calls.isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanviZa")) {
            logged |= item.type == Log.ERROR && item.msg.contains("wrong SDK App Token");
        }
        assertTrue(logged);
    }

    @Test
    public void redirectStoresEndpointAndStartsThere() {
        String moved = "https://127.0.0.1:" + server.port() + "/eu/services/";
        // The stub answers the first start with a move to the new base URL and an expiry far in
        // the future.
        server.redirect(APP_TOKEN, moved, "2999-01-01");
        StubServer.Session session = startSession();
        // Two start requests are expected: the one that was redirected and the retry at the new
        // endpoint.
        assertEquals(2, server.starts().size());
        assertEquals(moved, PreferencesStore.getEndpoint(app, null));
        // later calls go to the new endpoint, so the session's events are accepted there
        sdk.setUserId("moved-user");
        assertEquals("moved-user", await(() -> server.identities(session.token).isEmpty() ? null
                : server.identities(session.token).get(0).optString("correlationId")));
    }

    @Test
    public void otherFailureAppliesTheOptionsSent() {
        Heard heard = new Heard();
        sdk.addSessionListener(heard);
        server.setOptions(APP_TOKEN, "shake");
        server.refuseStarts(APP_TOKEN, 105);
        sdk.start(app, APP_TOKEN);
        await(() -> heard.calls.contains("noUpdate") ? "done" : null);
        // The listener hears failed and then noUpdate, and nothing else.
        assertEquals(Arrays.asList("failed", "noUpdate"), heard.calls);
        assertTrue(server.sessions().isEmpty());
        // The server's options still arrive with the refusal; they are saved to preferences and
        // applied, so shake makes the feedback form listen.
        assertEquals("shake", PreferencesStore.readOptions(app));
        assertTrue(sdk.getFeedbackForm().isListening());
        assertNull(sdk.getSessionUrl());
    }
}

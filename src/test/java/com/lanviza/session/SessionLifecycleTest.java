/*
 * Drives a session through pause, resume, stop, backgrounding and a maximum length. After each
 * step it checks the meta events, listener calls and server sessions left behind. Heard from
 * SessionStartTest records the listener calls, and metaEvents polls the server for events with one
 * meta code.
 */
package com.lanviza.session;

import static org.junit.Assert.*;

import android.app.Activity;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class SessionLifecycleTest extends StubTestBase {

    /**
     * Polls until the token has at least one event with this meta code, then returns all of them.
     */
    private List<StubServer.Event> metaEvents(String token, int meta) {
        return await(() -> server.awaitEvents(token, e -> e.meta() == meta, 0));
    }

    @Test
    public void pauseResumeAndStopRecordTheirEvents() {
        SessionStartTest.Heard heard = new SessionStartTest.Heard();
        sdk.addSessionListener(heard);
        StubServer.Session session = startSession();
        sdk.pause();
        // Pause and resume flip the paused flag before they return, so no wait is needed.
        assertTrue(sdk.getSession().isPaused());
        sdk.resume();
        assertFalse(sdk.getSession().isPaused());
        sdk.stop();
        assertTrue(heard.calls.contains("stopped"));
        // After stop the SDK holds no session URL, yet the server still counts exactly one
        // session.
        assertNull(sdk.getSessionUrl());
        assertFalse(metaEvents(session.token, 34).isEmpty());
        assertFalse(metaEvents(session.token, 35).isEmpty());
        assertFalse(metaEvents(session.token, 19).isEmpty());
        assertEquals(1, server.sessions().size());
    }

    @Test
    public void backgroundPastTimeoutEndsSessionAndForegroundStartsAnother() {
        // A background timeout of 1 lets the session end soon after the activity leaves the
        // foreground.
        server.setBackgroundTimeout(APP_TOKEN, 1);
        SessionStartTest.Heard heard = new SessionStartTest.Heard();
        sdk.addSessionListener(heard);
        StubServer.Session first = startSession();
        String firstUrl = sdk.getSessionUrl();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity puts the app in the background.
        activity.pause().stop();
        await(() -> heard.calls.contains("stopped") ? "stopped" : null);
        assertFalse(sdk.hasActiveSession());
        // Returning to the foreground after the session ended opens a second session, whose meta
        // 18 event points back to the first session's URL.
        activity.start().resume();
        StubServer.Session second = await(() -> server.sessions().size() < 2 ? null : server.sessions().get(1));
        assertNotNull(second);
        List<StubServer.Event> resumed = metaEvents(second.token, 18);
        assertEquals(firstUrl, resumed.get(0).data.optString("previousSessionUrl"));
        assertFalse(metaEvents(first.token, 4).isEmpty());
    }

    @Test
    public void shortBackgroundKeepsTheSession() {
        StubServer.Session session = startSession();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Leaving and returning at once stays within the timeout left unset here, so meta 4 and 5
        // land on the same session and no second one opens.
        activity.pause().stop();
        activity.start().resume();
        assertTrue(sdk.hasActiveSession());
        assertFalse(metaEvents(session.token, 4).isEmpty());
        assertFalse(metaEvents(session.token, 5).isEmpty());
        assertEquals(1, server.sessions().size());
    }

    @Test
    public void maximumLengthEndsSession() {
        // session-length is given in seconds, as the parser test turns 90 into 90000 ms, so 1 ends
        // the session after a second and the listener hears "length 1".
        server.setOptions(APP_TOKEN, "session-length=1");
        SessionStartTest.Heard heard = new SessionStartTest.Heard();
        sdk.addSessionListener(heard);
        startSession();
        await(() -> heard.calls.contains("stopped") ? "stopped" : null);
        assertTrue(heard.calls.contains("length 1"));
        assertNull(sdk.getSessionUrl());
    }
}

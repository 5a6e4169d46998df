/*
 * Covers how log lines reach the server as type-1 events. logEntry and addLogLine pass through the
 * app's filter before sending. A line with the secure view-id tag is not sent, and its number is
 * added to the hidden view registry read by reflection. Lines older than the session are dropped
 * at the log sink, and the built-in LogFilter keeps only known levels with non-null text. With the
 * logcat option on, a meta-3 event is expected.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;

import com.lanviza.StubTestBase;
import com.lanviza.capture.HiddenViewRegistry;
import com.lanviza.modules.logs.LogFilter;
import com.lanviza.modules.logs.LogSink;
import com.lanviza.session.SessionController2;
import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class LogsTest extends StubTestBase {
    private List<StubServer.Event> logs(StubServer.Session session, String text) {
        // Type-1 events with exactly this text, waited for up to 300 ms; an empty list means none
        // arrived.
        return server.awaitEvents(session.token, e -> e.type == 1 && text.equals(e.data.optString("text")), 300);
    }

    @Test
    public void logEntryPassesFiltersAndReachesServer() {
        // The filter returns false for messages starting with "secret", so those are not sent.
        sdk.setLogEventFilter((level, tag, message) -> !message.startsWith("secret"));
        StubServer.Session session = startSession();
        sdk.logEntry("app", "hello");
        sdk.logEntry("app", "secret stuff");
        sdk.logEntry("lanviza-secure-viewid", "1234");
        StubServer.Event hello = await(() -> logs(session, "hello")).get(0);
        assertEquals("app", hello.data.optString("tag"));
        // Lines from logEntry are sent with level V.
        assertEquals("V", hello.data.optString("level"));
        assertTrue(logs(session, "secret stuff").isEmpty());
        assertTrue(logs(session, "1234").isEmpty());
        // The number from the secure-tag line is parsed into a hidden view id instead of being
        // sent.
        assertTrue(registry().getHiddenIds().contains(1234));
    }

    @Test
    public void addLogLinePassesTheFiltersAndReachesServer() {
        sdk.setLogEventFilter((level, tag, message) -> !message.startsWith("secret"));
        StubServer.Session session = startSession();
        sdk.addLogLine("wrapper line");
        sdk.addLogLine("secret line");
        assertEquals("V", await(() -> logs(session, "wrapper line")).get(0).data.optString("level"));
        assertTrue(logs(session, "secret line").isEmpty());
    }

    private HiddenViewRegistry registry() {
        try {
            // The registry is read from a private field; any reflection failure becomes an
            // AssertionError that fails the test.
            Field f = SessionController2.class.getDeclaredField("hiddenViews");
            f.setAccessible(true);
            return (HiddenViewRegistry) f.get(sdk);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void missingLogcatRecordsLogFileMissing() {
        server.setOptions(APP_TOKEN, "logcat");
        StubServer.Session session = startSession();
        assertFalse(await(() -> server.awaitEvents(session.token, e -> e.meta() == 3, 100)).isEmpty());
    }

    @Test
    public void linesOlderThanSessionAreDropped() throws Exception {
        StubServer.Session session = startSession();
        // The private getLogListener is called by reflection to reach the sink directly.
        Method m = SessionController2.class.getDeclaredMethod("getLogListener");
        m.setAccessible(true);
        LogSink sink = (LogSink) m.invoke(sdk);
        // Stamped an hour before now, which is before the session began.
        sink.onLogEvent(System.currentTimeMillis() - 3600000L, "I", "app", "old line");
        sink.onLogEvent(System.currentTimeMillis(), "I", "app", "new line");
        // Waiting for the newer line first gives the older one time to arrive if it were sent.
        await(() -> logs(session, "new line"));
        assertTrue(logs(session, "old line").isEmpty());
    }

    @Test
    public void builtInFilterKeepsKnownLevelsWithText() {
        LogFilter filter = new LogFilter();
        // A known level with text passes, whatever the tag.
        assertTrue(filter.accept("E", "LanviZa", "sdk line"));
        // Null text, an unknown level such as X, and an empty level are each rejected.
        assertFalse(filter.accept("E", "app", null));
        assertFalse(filter.accept("X", "app", "text"));
        assertFalse(filter.accept("", "app", "text"));
    }
}

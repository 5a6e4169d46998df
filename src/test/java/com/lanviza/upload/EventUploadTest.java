/*
 * Tests EventQueue, which holds recorded events in memory and uploads them through the session's
 * HTTP client. Full batches go out on their own, flush sends the rest, memory is capped, and
 * failed uploads back off. The first test goes through the SDK; the others build a
 * SessionController and an EventQueue directly and call start, setClient and startUploader in that
 * order.
 */
package com.lanviza.upload;

import static org.junit.Assert.*;

import com.lanviza.StubTestBase;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.platform.http.HttpClientFactory;
import com.lanviza.session.SessionController;
import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

/** Recorded events reach the server in batches of 64 or on a flush. */
public class EventUploadTest extends StubTestBase {

    @Test
    public void recordedEventsReachTheServer() throws Exception {
        StubServer.Session s = startSession();
        // The session's startTime is the base for the network event's times below.
        long start = Long.parseLong(s.fields.get("startTime"));
        sdk.logEntry("net", "hello");
        sdk.setScreenName("Checkout");
        sdk.setUserName("Ann");
        // Start and end times 2500 and 2650 ms after session start give a response time of 150 and
        // an event timestamp of 2.0.
        sdk.recordNetworkEvent(URI.create("https://shop.example/cart"), "GET", 200, start + 2500, start + 2650, 10, 20, null);
        assertTrue(sdk.setAttribute("plan", "gold"));
        sdk.pause();
        sdk.resume();
        sdk.stop();
        // Once a meta 19 event is on the server, the remaining checks read the stored events
        // without further waits.
        assertFalse(await(() -> server.awaitEvents(s.token, e -> e.meta() == 19, 100)).isEmpty());

        List<StubServer.Event> events = server.events(s.token);
        assertEquals("hello", one(events, 1).data.getString("text"));
        assertEquals("Checkout", one(events, 25).data.getString("name"));
        assertNotNull(find(events, e -> e.type == 18 && "Ann".equals(e.data.optString("name"))));
        StubServer.Event net = one(events, 24);
        assertEquals("https://shop.example/cart", net.data.getString("url"));
        assertEquals("150", net.data.getString("responseTime"));
        assertEquals(2.0, net.ts, 0);
        assertEquals("gold", find(events, e -> e.meta() == 20).data.getString("plan"));
        assertNotNull(find(events, e -> e.meta() == 34));
        assertNotNull(find(events, e -> e.meta() == 35));
        // The screen event's timestamp must not be negative.
        assertTrue(one(events, 25).ts >= 0);
    }

    @Test
    public void batchesOf64GoOutAndAFlushSendsTheRest() {
        // The controller needs a session token from the stub before its client can reach the
        // server.
        SessionController controller = new SessionController();
        String token = server.newSession(APP_TOKEN);
        controller.start(token, new HttpClientFactory(), server.baseUrl());
        EventQueue queue = new EventQueue();
        queue.start(controller);
        queue.setClient(controller.getHttpClient());
        queue.startUploader();
        // 130 events make two full batches of 64, and the remaining 2 stay queued.
        for (int i = 0; i < 130; i++) {
            queue.addEvent(new BackgroundEvent(0));
        }
        StubServer.Session s = server.session(token);
        assertNotNull(server.await(() -> s.batches.size() == 2 ? s : null, 10000));
        assertEquals(64, s.batches.get(0).size());
        assertEquals(64, s.batches.get(1).size());
        assertEquals(2, queue.getEvents().size());

        // flush sends the 2 queued events without waiting for a full batch.
        queue.flush();
        assertNotNull(server.await(() -> s.batches.size() == 3 ? s : null, 10000));
        assertEquals(2, s.batches.get(2).size());
        // stop ends the uploader so it does not outlive the test.
        queue.stop();
    }

    @Test
    public void memoryHoldsAtMost4096EventsAndDropsLaterOnes() {
        EventQueue queue = new EventQueue();
        // Timestamps 0 to 4999 show which events are kept: the last kept one has timestamp 4095,
        // so the first 4096 stay and later ones are dropped.
        for (int i = 0; i < 5000; i++) {
            BackgroundEvent event = new BackgroundEvent(0);
            event.setTimestamp(i);
            queue.addEvent(event);
        }
        assertEquals(4096, queue.getEvents().size());
        assertEquals(4095.0, queue.getEvents().get(4095).getTimestamp(), 0);
    }

    @Test
    public void failuresDoubleTheDelayUpTo15sAndASuccessResetsIt() throws Exception {
        SessionController controller = new SessionController();
        String token = server.newSession(APP_TOKEN);
        controller.start(token, new HttpClientFactory(), server.baseUrl());
        EventQueue queue = new EventQueue();
        queue.setDirectory(app.getFilesDir().getAbsolutePath());
        queue.start(controller);
        queue.setClient(controller.getHttpClient());
        // Starting the delay at 8000 ms means one failure doubles it to 16000, which is capped at
        // 15000.
        DELAY.setInt(queue, 8000);
        server.setHttpError("sendEvents", 500);
        for (int i = 0; i < 64; i++) {
            queue.addEvent(new BackgroundEvent(0));
        }
        queue.startUploader();
        assertNotNull(server.await(() -> delayOf(queue) == 15000 ? true : null, 10000));
        server.setHttpError("sendEvents", 0);
        // Once uploads succeed, the delay returns to 1000 ms and all 64 events arrive.
        assertNotNull(server.await(() -> delayOf(queue) == 1000 ? true : null, 20000));
        assertEquals(64, server.events(token).size());
        queue.stop();
    }

    /**
     * Reflective handle on EventQueue's private retryDelayMs, resolved once when the class loads.
     */
    private static final Field DELAY;

    static {
        try {
            DELAY = EventQueue.class.getDeclaredField("retryDelayMs");
            DELAY.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // If the field is renamed, the class fails to load with an AssertionError instead of
            // leaving a null handle.
            throw new AssertionError(e);
        }
    }

    private static int delayOf(EventQueue queue) {
        try {
            return DELAY.getInt(queue);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first event of the given type, or fails the same way find does.
     */
    static StubServer.Event one(List<StubServer.Event> events, int type) {
        return find(events, e -> e.type == type);
    }

    /**
     * Returns the first matching event; when none matches, the AssertionError lists every event.
     */
    static StubServer.Event find(List<StubServer.Event> events, java.util.function.Predicate<StubServer.Event> match) {
        for (StubServer.Event e : events) {
            if (match.test(e)) {
                return e;
            }
        }
        throw new AssertionError("no such event in " + events);
    }
}

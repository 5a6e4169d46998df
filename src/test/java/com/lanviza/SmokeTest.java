package com.lanviza;

import static org.junit.Assert.*;

import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.util.List;

public class SmokeTest extends StubTestBase {
    @Test
    public void sessionStartsAndEventsArrive() {
        StubServer.Session session = startSession();
        assertNotNull(session);
        sdk.logEntry("tag", "hello");
        sdk.flush();
        List<StubServer.Event> events = await(() -> server.awaitEvents(session.token, e -> e.type == 1, 100));
        assertNotNull(events);
        System.out.println("EVENTS " + server.events(session.token));
    }
}

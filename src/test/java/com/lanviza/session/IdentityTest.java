/*
 * Checks that user identity and attributes set before or during a session reach the stub server as
 * identity posts and attribute events. It also checks the size and count limits the SDK puts on
 * attributes, and that a correlation id is taken only once. awaitEvent and identities read the
 * server's records for one session token.
 */
package com.lanviza.session;

import static org.junit.Assert.*;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class IdentityTest extends StubTestBase {

    /**
     * Polls until an event for the token matches, then returns the first match; if none does, the
     * assertion message lists every event.
     */
    private StubServer.Event awaitEvent(String token, Predicate<StubServer.Event> match) {
        List<StubServer.Event> found = await(() -> server.awaitEvents(token, match, 0));
        assertFalse("no matching event in " + server.events(token), found.isEmpty());
        return found.get(0);
    }

    /**
     * Reduces each identity posted for the token to its correlationId, keeping order and
     * duplicates.
     */
    private List<String> identities(String token) {
        List<String> ids = new ArrayList<>();
        for (JSONObject identity : server.identities(token)) {
            ids.add(identity.optString("correlationId"));
        }
        return ids;
    }

    @Test
    public void identityAndAttributesReachTheServer() throws Exception {
        sdk.setUserId("early-user");
        sdk.setAttribute("plan", "gold");
        StubServer.Session session = startSession();
        // A user id set before start is sent inside the start request's identity JSON rather than
        // as a later post.
        assertEquals("early-user", new JSONObject(server.starts().get(0).get("identity")).getString("correlationId"));

        sdk.setUserId("later-user");
        sdk.setCorrelationId("correlated", Collections.<String, Object>singletonMap("tier", 2));
        sdk.setUserIdentifier("ident-1");
        sdk.setUserName("Ann");
        sdk.setScreenName("Checkout");
        sdk.setAttribute("plan", "silver");

        // Waits for two identity posts, one from setUserId and one from setCorrelationId; the
        // other setters must not post identities.
        assertEquals(2, await(() -> server.identities(session.token).size() < 2 ? null : server.identities(session.token)).size());
        assertEquals(Set.of("later-user", "correlated"), new HashSet<>(identities(session.token)));
        awaitEvent(session.token, e -> e.meta() == 20 && "gold".equals(e.data.optString("plan")));
        awaitEvent(session.token, e -> e.meta() == 20 && "silver".equals(e.data.optString("plan")));
        // The integer 2 from the correlation map is read back with optString, so it matches as
        // "2".
        awaitEvent(session.token, e -> e.meta() == 20 && "2".equals(e.data.optString("tier")));
        awaitEvent(session.token, e -> e.meta() == 20 && "ident-1".equals(e.data.optString("userIdentifier")));
        // User name and screen name arrive as plain event types 18 and 25, not as meta events like
        // the attributes.
        awaitEvent(session.token, e -> e.type == 18 && "Ann".equals(e.data.optString("name")));
        awaitEvent(session.token, e -> e.type == 25 && "Checkout".equals(e.data.optString("name")));
    }

    @Test
    public void attributeLimitsAndRejections() {
        assertFalse(sdk.setAttribute(null, "v"));
        assertFalse(sdk.setAttribute("k", null));
        // Keys are capped at 64 characters and values at 1024, so 65 and 1025 are each one over.
        assertFalse(sdk.setAttribute("k".repeat(65), "v"));
        assertFalse(sdk.setAttribute("k", "v".repeat(1025)));
        assertTrue(sdk.setAttribute("k".repeat(64), "v".repeat(1024)));
        // The same key cannot be set twice, even with an identical value.
        assertFalse(sdk.setAttribute("k".repeat(64), "v".repeat(1024)));
        for (int i = 1; i < 64; i++) {
            assertTrue(sdk.setAttribute("key" + i, "v"));
        }
        // The 64-character key plus key1 to key63 fill the limit of 64 attributes, so a 65th is
        // refused, and so is overwriting key1.
        assertFalse(sdk.setAttribute("one-too-many", "v"));
        assertFalse(sdk.setAttribute("key1", "changed"));
    }

    @Test
    public void correlationIdIsTakenOnceAndOnlyWithAttributes() {
        // Attributes given as null make the call a no-op, so no user id is taken.
        sdk.setCorrelationId("ignored", null);
        assertNull(sdk.getAttributes().getUserId());
        sdk.setCorrelationId("first", Collections.<String, Object>singletonMap("a", "1"));
        sdk.setCorrelationId("second", Collections.<String, Object>singletonMap("b", "2"));
        assertEquals("first", sdk.getAttributes().getUserId());
        // Only the first call's map is stored, so the second call's "b" is absent.
        assertEquals("{\"a\":\"1\"}", sdk.getAttributes().toJson().toString());
    }
}

/*
 * Covers SessionOptions and SettingsParser. SessionOptions keeps a draft that becomes readable
 * only on commit. SettingsParser merges the server's comma-separated option entries with locally
 * committed overrides into Settings. The first test runs this path through a real start request;
 * the others use the classes directly.
 */
package com.lanviza.session;

import static org.junit.Assert.*;

import com.lanviza.SessionOptions;
import com.lanviza.StubTestBase;
import com.lanviza.settings.Settings;
import com.lanviza.settings.SettingsParser;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class SessionOptionsTest extends StubTestBase {

    @Test
    public void committedOptionsChangeSettingsAndStartRequest() throws Exception {
        // The server enables network and cpu; the local "network" false with probability 1 is
        // expected to override the server's entry.
        server.setOptions(APP_TOKEN, "network,cpu");
        sdk.addOption("shake");
        sdk.addOption("network", "false", 1f);
        sdk.addOption("blinking-dot");
        sdk.commitOptions();
        // Removing after the commit only touches the draft, so blinking-dot is still sent as true
        // in the start request.
        sdk.removeOption("blinking-dot");
        sdk.start(app, APP_TOKEN, Collections.singletonMap("ignore-auto-update", "true"));
        await(() -> sdk.getSessionUrl());

        JSONObject sent = new JSONObject(server.starts().get(0).get("options"));
        assertTrue(sent.getBoolean("ignore-auto-update"));
        assertTrue(sent.getBoolean("blinking-dot"));
        Settings settings = sdk.sessionContext.getSettings();
        assertTrue(settings.isShakeFeedbackEnabled());
        // Performance is on while network state is off, so both the server list and the local
        // override feed these settings.
        assertTrue(settings.isPerformanceEnabled());
        assertFalse(settings.isNetworkStateEnabled());
        // The shake option makes the feedback form listen.
        assertTrue(sdk.getFeedbackForm().isListening());
    }

    @Test
    public void draftAndActiveOptions() {
        SessionOptions options = new SessionOptions();
        // A null map is accepted and changes nothing.
        options.addAll(null);
        options.addAll(Collections.singletonMap("given", "yes"));
        options.add("a");
        // Draft entries are invisible until commit.
        assertNull(options.getString("a", null));
        options.commit();
        assertTrue(options.getBoolean("a", false));

        options.remove("a");
        // reset throws away the pending removal, so the next commit keeps "a".
        options.reset();
        options.commit();
        assertTrue(options.getBoolean("a", false));

        options.clear();
        // clear also acts only on the draft, so "a" stays readable until the following commit.
        assertTrue(options.getBoolean("a", false));
        options.commit();
        assertFalse(options.getBoolean("a", false));

        options.add("b", "x", 1f);
        options.commit();
        // Unlike remove and clear, delete drops the entry from the active set at once.
        options.delete("b");
        assertNull(options.getString("b", null));
        options.commit();
        assertNull(options.getString("b", null));
        // Entries from addAll survive clear, delete and commits; only clearAll removes them.
        assertEquals("yes", options.getString("given", null));
        options.clearAll();
        assertNull(options.getString("given", null));
    }

    @Test
    public void probabilityAndRatioDecideWhatIsKept() {
        SessionOptions options = new SessionOptions();
        // The third argument is the chance that an entry is kept on commit, so 0 drops it and 1
        // keeps it.
        options.add("never", "true", 0f);
        options.add("always", "true", 1f);
        options.commit();
        assertFalse(options.getBoolean("never", false));
        assertTrue(options.getBoolean("always", false));
        options.setRatio(0f);
        // A new ratio has no effect until refresh; after it, even the probability-1 entry is gone
        // and getString falls back.
        assertTrue(options.getBoolean("always", false));
        options.refresh();
        assertFalse(options.getBoolean("always", false));
        assertEquals("fallback", options.getString("always", "fallback"));
    }

    @Test
    public void parserReadsServerEntriesAndLocalOverrides() {
        SessionOptions local = new SessionOptions();
        local.addAll(Collections.singletonMap("video", "false"));
        local.add("screenshot-interval", "2", 1f);
        local.add("gps");
        local.commit();
        Settings settings = new SettingsParser(local)
                .parse(" video , session-length = 90 ,,video-rescale=0.5,screenshot-interval=5".split(","));
        assertFalse(settings.isVideoEnabled());
        // Lengths and intervals are given in seconds and stored in milliseconds: 90 becomes 90000,
        // and the local 2 becomes 2000.
        assertEquals(90000, settings.getSessionLength());
        assertEquals(0.5f, settings.getScreenshotScale(), 0f);
        assertEquals(2000, settings.getScreenshotInterval());
        assertTrue(settings.isLocationEnabled());

        // disable-video-recording turns video off even though "video" is listed; with no length or
        // interval entries, the defaults are -1 and 1000.
        Settings none = new SettingsParser(new SessionOptions()).parse(new String[] {"video", "disable-video-recording"});
        assertFalse(none.isVideoEnabled());
        assertEquals(-1, none.getSessionLength());
        assertEquals(1000, none.getScreenshotInterval());
    }
}

/*
 * Checks the calls that prepare the SDK without opening a session on the server. It also checks
 * how a custom or stored endpoint is normalised, expired and used for later requests.
 */
package com.lanviza.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.StubTestBase;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.stubs.StubServer;
import com.lanviza.util.BundleStore;
import com.lanviza.util.StringTable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupCallsTest extends StubTestBase {

    @Test
    public void initAttachAndFeedbackStartOpenNoSession() {
        // The crash handler is removed first, so the next assertions show what init and attach
        // each install.
        CrashHandler.uninstall();
        sdk.init(app, APP_TOKEN);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init alone registers the activity listener, which sees the activity built next, but
        // leaves the crash handler off.
        assertSame(activity, sdk.activityListener.getCurrentActivity());
        assertFalse(CrashHandler.isInstalled());

        sdk.attach(app, APP_TOKEN);
        assertTrue(CrashHandler.isInstalled());

        // This start overload with true sends no start request, as the last asserts show, yet
        // showFeedbackForm still opens the form.
        sdk.start(app, APP_TOKEN, true);
        sdk.showFeedbackForm();
        Intent opened = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ProvideFeedbackActivity.class.getName(), opened.getComponent().getClassName());
        int bundle = opened.getIntExtra(StringTable.EXTRA_BUNDLE_ID, -1);
        // The feedback activity gets its settings through BundleStore, keyed by the id in the
        // intent extra; video is expected to be on.
        assertEquals(Boolean.TRUE, BundleStore.getInstance().get(bundle).get(StringTable.BUNDLE_VIDEO_ENABLED));

        assertTrue(server.starts().isEmpty());
        assertFalse(sdk.hasActiveSession());
    }

    @Test
    public void setEndpointMovesLaterCalls() throws Exception {
        // A second stub server receives everything once setEndpoint points at it; it is stopped in
        // finally so its port is released even when an assertion fails.
        StubServer other = new StubServer();
        try {
            other.addApp(APP_TOKEN);
            sdk.setEndpoint("http://127.0.0.1:" + other.port());
            sdk.start(app, APP_TOKEN);
            await(() -> sdk.getSessionUrl());
            assertEquals(1, other.sessions().size());
            sdk.stop();
            // Feedback submitted after stop still goes to the custom endpoint.
            sdk.submitFeedback("moved");
            assertEquals("moved", await(() -> other.feedback()).get(0).fields.get("text"));
            assertTrue(server.starts().isEmpty() && server.feedback().isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void endpointRules() {
        sdk.setEndpoint("collector.example:8443");
        assertEquals("https://collector.example:8443/services/", sdk.sessionContext.getBaseUrl());
        // An http scheme is replaced by https and an existing path is kept.
        sdk.setEndpoint("http://collector.example/api/services/");
        assertEquals("https://collector.example/api/services/", sdk.sessionContext.getBaseUrl());

        // A stored endpoint with no expiry is returned; one whose expiry has passed or cannot be
        // parsed gives way to the default passed in.
        PreferencesStore.saveEndpoint(app, "https://moved.example/services/", null);
        assertEquals("https://moved.example/services/", PreferencesStore.getEndpoint(app, "fallback"));
        PreferencesStore.saveEndpoint(app, "https://moved.example/services/", "2000-01-01");
        assertEquals("fallback", PreferencesStore.getEndpoint(app, "fallback"));
        PreferencesStore.saveEndpoint(app, "https://moved.example/services/", "soon");
        assertEquals("fallback", PreferencesStore.getEndpoint(app, "fallback"));
    }
}

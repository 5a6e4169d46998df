/*
 * Checks feedback sent from code and the update offer the stub server serves. Feedback goes with
 * the running session's token, or from a second controller without a session, anonymously with the
 * app token. The update tests share offerUpdate, which records listener callbacks into heard,
 * starts the SDK, shows an activity for the dialog and checks its wording; they then press a
 * button and check the download intent, or the restarted session and the build reported after an
 * upgrade.
 */
package com.lanviza.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanviza.SessionStateListener;
import com.lanviza.StubTestBase;
import com.lanviza.session.SessionController2;
import com.lanviza.stubs.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Text feedback from code and the auto-update offer of a 101 answer. */
public class FeedbackApiTest extends StubTestBase {
    /**
     * Callback names in the order the listener hears them, polled by the tests through await.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void submitFeedbackGoesToTheSessionOrAnonymously() throws Exception {
        StubServer.Session session = startSession();
        sdk.submitFeedback("From code");
        StubServer.Feedback sent = await(() -> server.feedback().isEmpty() ? null : server.feedback().get(0));
        assertFalse(sent.anonymous);
        assertEquals(session.token, sent.fields.get("sessionToken"));
        assertEquals("From code", sent.fields.get("text"));

        // A second controller on the same server; its upload is marked anonymous and carries the
        // app token, not a session token.
        SessionController2 other = new SessionController2();
        other.setEndpoint(server.baseUrl());
        other.startAndSubmitFeedback(app, APP_TOKEN, "Without a session");
        StubServer.Feedback anonymous = await(() -> server.feedback().size() < 2 ? null : server.feedback().get(1));
        assertTrue(anonymous.anonymous);
        assertEquals(APP_TOKEN, anonymous.fields.get("token"));
        assertEquals("Without a session", anonymous.fields.get("text"));
    }

    private AlertDialog offerUpdate() {
        server.offerUpdate(APP_TOKEN, "Demo", 7, "https://example.test/upgrade", "https://example.test/demo.apk");
        sdk.addSessionListener(new SessionStateListener() {
            public void onSessionStarted(String url) { heard.add("started"); }
            public void onSessionStopped() { }
            public void onSessionFailed() { }
            public void onSessionLengthReached(long seconds) { }
            public void onNoAutoUpdateAvailable() { }
            public void onAutoUpdateAvailable(String url) { heard.add("available:" + url); }
            public void onAutoUpdateDownloadStarted() { heard.add("download"); }
            public void onAutoUpdateDownloadFailed() { heard.add("failed"); }
            public void onAutoUpdateDismissed() { heard.add("dismissed"); }
        });
        sdk.start(app, APP_TOKEN);
        // A resumed activity for the dialog to appear over; await then polls for the latest
        // dialog.
        Robolectric.buildActivity(Activity.class).setup();
        AlertDialog offer = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("New version is available!", shadowOf(offer).getTitle().toString());
        assertEquals("Would you like to download and install version 7 ?", shadowOf(offer).getMessage().toString());
        assertTrue(heard.contains("available:https://example.test/upgrade"));
        return offer;
    }

    @Test
    public void updateYesOpensTheDownload() {
        AlertDialog first = offerUpdate();
        Robolectric.buildActivity(Activity.class).setup(); // a second resumed activity gets the offer in its place
        idle();
        // Showing the offer on the second activity dismisses the one on the first.
        assertFalse(first.isShowing());
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The positive button must open a view intent for the apk address, not the upgrade page
        // given to onAutoUpdateAvailable.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.test/demo.apk", view.getDataString());
        assertTrue(heard.contains("download"));
    }

    @Test
    public void updateNoRestartsWithoutItAndTheUpdatedBuildIsReported() throws Exception {
        // Declining still lets a session start: its record is awaited, then the started callback.
        offerUpdate().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StubServer.Session session = await(() -> server.sessions().isEmpty() ? null : server.sessions().get(0));
        assertTrue(heard.contains("dismissed"));
        await(() -> heard.contains("started") ? true : null);
        sdk.stop();
        idle();

        // The installed version code goes to 8, above the offered 7; a fresh controller must then
        // open a new session and, after flush, send an event with meta 15.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.setLongVersionCode(8);
        info.versionCode = 8;
        shadowOf(app.getPackageManager()).installPackage(info);
        SessionController2 updated = new SessionController2();
        updated.setEndpoint(server.baseUrl());
        updated.start(app, APP_TOKEN);
        String token = await(() -> server.sessions().size() < 2 ? null : server.sessions().get(1).token);
        updated.flush();
        // awaitEvents polls that session's events for up to 10 s.
        assertNotNull(server.awaitEvents(token, e -> e.meta() == 15, 10000));
        assertNotEquals(session.token, token);
        updated.stop();
    }
}

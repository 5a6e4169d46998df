/*
 * Checks crash reporting. An uncaught exception on a worker thread is uploaded with the session
 * token, user id and device data. A report that fails to upload is kept as a file in the app's
 * files directory until a later attach sends and deletes it. A new SessionController2 detects the
 * earlier crash and sends showingFeedback "true" when it starts.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanviza.StubTestBase;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.session.SessionController2;
import com.lanviza.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CrashTest extends StubTestBase {
    @After
    public void uninstall() {
        // Removes the handler after each test so the next test starts with none installed.
        CrashHandler.uninstall();
    }

    /**
     * The exception is thrown on its own thread; join returns only after that thread's uncaught
     * handler has run.
     */
    private static void crashThread(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        t.start();
        t.join();
    }

    private File[] keptReports() {
        // Crash reports still on disk, matched by file-name prefix.
        return app.getFilesDir().listFiles((d, n) -> n.startsWith("lanviza-crash."));
    }

    @Test
    public void uncaughtExceptionSendsReportAndNextStartCarriesIt() throws Exception {
        sdk.setUserId("user-7");
        StubServer.Session session = startSession();
        assertTrue(CrashHandler.isInstalled());
        crashThread("boom");
        List<Map<String, String>> reports = await(server::crashReports);
        Map<String, String> report = reports.get(0);
        assertEquals("boom", report.get("message"));
        assertTrue(report.get("stackTrace").contains("IllegalStateException"));
        assertEquals(session.token, report.get("sessionToken"));
        assertEquals("user-7", report.get("userId"));
        assertNotNull(report.get("deviceData"));
        // After a successful upload the kept file is deleted; the wait ends when none is left.
        assertEquals(0, (int) await(() -> keptReports().length == 0 ? 0 : null));

        // the next run knows the last one crashed and tells the server at its start
        SessionController2 next = new SessionController2();
        next.setEndpoint(server.baseUrl());
        assertTrue(next.hasCrashed(app));
        next.start(app, APP_TOKEN);
        await(() -> next.getSessionUrl());
        // Index 1 is the second session start, the one made by the new controller.
        assertEquals("true", server.starts().get(1).get("showingFeedback"));
        next.stop();
    }

    @Test
    public void unsentReportIsKeptAndSentByNextAttach() throws Exception {
        server.setHttpError("crashReport", 500);
        sdk.attach(app, APP_TOKEN);
        sdk.didCrash("lost", "trace");
        // the failed upload's answer is posted to this (main) thread
        server.await(() -> shadowOf(Looper.getMainLooper()).isIdle() ? null : true, 10000);
        // Runs that queued answer, which keeps the report on disk.
        idle();
        assertEquals(1, keptReports().length);
        assertTrue(server.crashReports().isEmpty());

        // An error code of 0 lets crash uploads succeed again.
        server.setHttpError("crashReport", 0);
        SessionController2 next = new SessionController2();
        next.setEndpoint(server.baseUrl());
        next.attach(app, APP_TOKEN);
        assertEquals("lost", await(server::crashReports).get(0).get("message"));
        assertEquals(0, (int) await(() -> keptReports().length == 0 ? 0 : null));
    }

    @Test
    public void workerCrashWithScreenshotsOnLeavesReportBeforeHandlerReturns() throws Exception {
        // Video options plus a live activity turn screenshot capture on during the crash.
        server.setOptions(APP_TOKEN, "video");
        Robolectric.buildActivity(Activity.class).setup();
        startSession();
        // this (main) thread is blocked in join, so no frame and no capture timeout can come
        crashThread("late");
        // By the time join returns, the report is either on disk or already sent.
        assertTrue(keptReports().length == 1 || !server.crashReports().isEmpty());
        assertEquals("late", await(server::crashReports).get(0).get("message"));
    }
}

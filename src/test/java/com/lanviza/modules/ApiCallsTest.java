/*
 * Runs public SDK calls against the stub server. fetchDistributionStatus passes the server's
 * answer to its callback, and after an HTTP 500 passes a status with distribution and auto-update
 * both off. recordException and addFile each become session events, found here by meta code and
 * checked for content.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;

import com.lanviza.DistributionStatus;
import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

public class ApiCallsTest extends StubTestBase {
    @Test
    public void fetchDistributionStatusHandsOnServerAnswerOrDisabledDefault() {
        server.addTester("tester-1");
        server.offerUpdate(APP_TOKEN, "App", 99, "https://example.invalid/upgrade", "https://example.invalid/app.apk");
        sdk.start(app, APP_TOKEN, false);
        AtomicReference<DistributionStatus> status = new AtomicReference<>();
        sdk.fetchDistributionStatus(app, "tester-1", status::set);
        // await polls status::get until the callback has stored a value.
        assertTrue(await(status::get).isEnabled());
        assertTrue(status.get().isAutoUpdateAvailable());
        assertEquals("https://example.invalid/app.apk", status.get().getAutoUpdateDownloadUrl());

        server.setHttpError("distributionStatus", 500);
        // Cleared so the wait is satisfied only by the second answer, not the first.
        status.set(null);
        sdk.fetchDistributionStatus(app, "tester-1", status::set);
        assertFalse(await(status::get).isEnabled());
        assertFalse(status.get().isAutoUpdateAvailable());
    }

    @Test
    public void recordedExceptionAndFileReachServerAsMetaEvents() throws Exception {
        StubServer.Session session = startSession();
        File file = new File(app.getFilesDir(), "notes.txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("attached text");
        }
        sdk.recordException(new IllegalArgumentException("handled"));
        sdk.addFile(file);
        // The event with meta code 24 is expected to carry the exception's message and stack
        // trace.
        StubServer.Event exception = await(() -> server.awaitEvents(session.token, e -> e.meta() == 24, 100)).get(0);
        assertEquals("handled", exception.data.optString("message"));
        assertTrue(exception.data.optString("stackTrace").contains("IllegalArgumentException"));
        // The event with meta code 23 carries the file's name and full text.
        StubServer.Event attached = await(() -> server.awaitEvents(session.token, e -> e.meta() == 23, 100)).get(0);
        assertEquals("notes.txt", attached.data.optString("name"));
        assertEquals("attached text", attached.data.optString("content"));
    }
}

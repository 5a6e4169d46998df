package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanviza.session.SessionController2;
import com.lanviza.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/** Shared setup: a granted install, the stand-in server with one known app token, and an SDK aimed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
    protected static final String APP_TOKEN = "app-token-1";
    protected StubServer server;
    protected Application app;
    protected SessionController2 sdk;

    @Before
    public void startStub() throws Exception {
        // Robolectric's log goes to standard out, so the SDK's log lines show in the test output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE");
        server = new StubServer();
        server.addApp(APP_TOKEN);
        sdk = new SessionController2();
        sdk.setEndpoint(server.baseUrl());
    }

    @After
    public void stopStub() {
        sdk.stop();
        idle();
        server.stop();
    }

    /** Runs the main looper until the probe gives a non-null, non-empty value (10 s at most). */
    protected <T> T await(Supplier<T> probe) {
        return server.await(() -> {
            idle();
            return probe.get();
        }, 10000);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a session as an app does and returns the stand-in's record of it. */
    protected StubServer.Session startSession() {
        sdk.start(app, APP_TOKEN);
        // Waits for both the server's record and the SDK's session URL, since either can be
        // present before the other.
        return await(() -> server.sessions().isEmpty() || sdk.getSessionUrl() == null ? null : server.sessions().get(0));
    }
}

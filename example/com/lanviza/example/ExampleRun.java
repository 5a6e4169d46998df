/*
 * Drives ExampleApp under Robolectric against an in-process StubServer registered for one app
 * token, then prints what that server received. The run waits for a session and its first
 * screenshots, clicks Pay, and waits for feedback. It then destroys the activity and waits for an
 * event with meta 19 before printing. The server field is set at the start of run, and print and
 * await read it, so both only work after that point.
 */
package com.lanviza.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lanviza.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/** Runs ExampleApp under Robolectric (real pixels) against the server stand-in and prints what the stand-in received. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    private static final String APP_TOKEN = "example-app";
    private StubServer server;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so they are already in place when onCreate starts
        // the SDK.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        server = new StubServer();
        server.addApp(APP_TOKEN);
        server.setOptions(APP_TOKEN, "video");
        try {
            // Robolectric loads its native graphics on the first draw, which takes seconds: done here,
            // so the app's first capture does not count as too slow (over 3 s) and stop capture.
            Bitmap warm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            new Button(app).draw(new Canvas(warm));
            warm.compress(Bitmap.CompressFormat.JPEG, 80, new ByteArrayOutputStream());

            Intent intent = new Intent(app, ExampleApp.class)
                    .putExtra(ExampleApp.EXTRA_ENDPOINT, server.baseUrl())
                    .putExtra(ExampleApp.EXTRA_TOKEN, APP_TOKEN);
            // setup() takes the activity through create, start and resume, so onCreate hands the
            // server's base URL and the app token to the SDK here.
            ActivityController<ExampleApp> screen = Robolectric.buildActivity(ExampleApp.class, intent).setup();
            // The probe returns null while the list is empty, which keeps await polling until the
            // server has issued a session.
            StubServer.Session session = await(() -> server.sessions().isEmpty() ? null : server.sessions().get(0));
            assertNotNull("the stand-in issued no session", session);
            System.out.println("== What the stand-in received ==");
            System.out.println("session token: " + session.token + " (app token " + session.appToken + ")");
            // Clicking only after a screenshot has arrived means the frames listed below include
            // the screen as it was before Pay was pressed.
            await(() -> server.screenshots(session.token));
            screen.get().pay.performClick();
            await(() -> server.feedback());
            for (StubServer.Screenshot s : server.screenshots(session.token)) {
                Bitmap shot = BitmapFactory.decodeByteArray(s.image, 0, s.image.length);
                System.out.printf("screenshot seq %s, screen %s, %d bytes JPEG %dx%d: pixels drawn in the hidden card field %d, in the Pay button %d%n",
                        s.fields.get("seq"), s.fields.get("screenName"), s.image.length, shot.getWidth(), shot.getHeight(),
                        inked(shot, screen.get().card), inked(shot, screen.get().pay));
            }
            // Destroying the activity runs its onDestroy, which stops the SDK.
            screen.pause().stop().destroy();
            await(() -> server.awaitEvents(session.token, e -> e.meta() == 19, 0));
            print(session);
        } finally {
            // Runs even when an assertion fails, so the server is shut down with the test.
            server.stop();
        }
    }

    private void print(StubServer.Session session) {
        // A TreeMap keeps keys in string order, so the summary prints in the same order on each
        // run; two meta-3 events and one type-0 event give {0=1, 16/meta 3=2}.
        Map<String, Integer> counts = new TreeMap<>();
        for (StubServer.Event e : server.events(session.token)) {
            counts.merge(e.meta() >= 0 ? "16/meta " + e.meta() : String.valueOf(e.type), 1, Integer::sum);
        }
        System.out.println("events in " + session.batches.size() + " batches, by type: " + counts);
        for (StubServer.Event e : server.events(session.token)) {
            // Types 16, 0 and 20 appear only in the counts above; every other event is printed in
            // full.
            if (e.type != 16 && e.type != 0 && e.type != 20) System.out.println("  event " + e);
        }
        System.out.println("identities: " + server.identities(session.token));
        for (StubServer.Feedback f : server.feedback()) {
            System.out.println("feedback" + (f.anonymous ? " (anonymous)" : "") + ": text \"" + f.fields.get("text")
                    + "\", session " + f.fields.get("sessionToken") + ", attributes " + f.fields.get("sessionAttributes"));
        }
    }

    /** How many of the view's pixels in the frame stand out from the window background (its bottom-right pixel). */
    private static int inked(Bitmap shot, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The screenshot may be smaller than the window: a 480-pixel-wide root and a
        // 240-pixel-wide shot give 0.5, so a view at x 100 and 200 wide covers columns 50 to 149.
        // The same width ratio scales both axes.
        float scale = shot.getWidth() / (float) view.getRootView().getWidth();
        int background = shot.getPixel(shot.getWidth() - 1, shot.getHeight() - 1), count = 0;
        for (int y = (int) (at[1] * scale); y < (int) ((at[1] + view.getHeight()) * scale); y++) {
            for (int x = (int) (at[0] * scale); x < (int) ((at[0] + view.getWidth()) * scale); x++) {
                int p = shot.getPixel(x, y);
                // A pixel counts when its red, green and blue differences from the background sum
                // to more than 96: against white, grey 200 sums to 165 and counts, while grey 230
                // sums to 75 and does not.
                if (Math.abs(Color.red(p) - Color.red(background)) + Math.abs(Color.green(p) - Color.green(background))
                        + Math.abs(Color.blue(p) - Color.blue(background)) > 96) count++;
            }
        }
        return count;
    }

    /** Idles the main looper until the probe gives a non-null, non-empty value (15 s at most). */
    private <T> T await(Supplier<T> probe) {
        return server.await(() -> {
            // Idling before each poll lets work posted to the main looper run between checks.
            shadowOf(Looper.getMainLooper()).idle();
            return probe.get();
        }, 15000);
    }
}

package com.lanviza.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.time.Duration;

public class CaptureRulesTest extends CaptureTestBase {

    @Test
    public void pixelCopyBlacksOutHiddenViews() {
        ShownActivity activity = show("video,x-enable-pixelcopy", a -> sdk.hideView(a.red));
        // Robolectric has no surface, so it runs no draw pass: the test stands in for the frame's draw
        View decor = activity.getWindow().getDecorView();
        StubServer.Screenshot shot = server.await(() -> {
            decor.getViewTreeObserver().dispatchOnDraw();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shots().isEmpty() ? null : shots().get(0);
        }, 10000);
        Bitmap frame = image(shot);
        assertEquals(Color.BLACK, colorAt(frame, activity.red));
        assertEquals(Color.BLUE, colorAt(frame, activity.blue));
    }

    @Test
    public void aCaptureStalledPastTheLimitStopsTheScreenshots() throws InterruptedException {
        ShownActivity activity = show("video,screenshot-interval=0.25");
        awaitShot(1);
        // the main thread, where captures run, is held past the 3000 ms limit
        Thread.sleep(3600);
        StubServer.Event tooSlow = await(() -> server.events(session.token).stream()
                .filter(e -> e.meta() == 11).findFirst().orElse(null));
        assertNotNull(tooSlow);
        int count = shots().size();
        activity.red.setBackgroundColor(Color.YELLOW);
        runFor(1200);
        assertEquals(count, shots().size());
    }
}

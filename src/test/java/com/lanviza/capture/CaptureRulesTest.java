/*
 * Checks two capture rules against the stub server: with the pixel-copy option the activity and a
 * dialog over it go into one frame with hidden views blacked out, and a capture stalled on the
 * main thread stops later screenshots. Both tests start the session through show() and then drive
 * the main looper themselves.
 */
package com.lanviza.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.time.Duration;

public class CaptureRulesTest extends CaptureTestBase {

    @Test
    public void pixelCopyTakesEveryWindowAndBlacksOutHiddenViews() {
        // One-element arrays let the setup lambda hand the dialog and its view out to the test.
        Dialog[] dialog = new Dialog[1];
        View[] note = new View[1];
        ShownActivity activity = show("video,x-enable-pixelcopy", a -> {
            sdk.hideView(a.blue);
            // a dialog over the activity: both windows are copied into the frame
            dialog[0] = new Dialog(a);
            note[0] = new View(a);
            note[0].setBackgroundColor(Color.YELLOW);
            dialog[0].setContentView(note[0], new ViewGroup.LayoutParams(60, 60));
            dialog[0].show();
        });
        // Robolectric has no surface, so it runs no draw pass: the test stands in for the frames' draws
        View decor = activity.getWindow().getDecorView();
        // Each poll repeats both draws and moves the looper clock by 20 ms, until the first
        // screenshot arrives or 10 s pass.
        StubServer.Screenshot shot = server.await(() -> {
            decor.getViewTreeObserver().dispatchOnDraw();
            dialog[0].getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shots().isEmpty() ? null : shots().get(0);
        }, 10000);
        Bitmap frame = image(shot);
        assertEquals(Color.BLACK, colorAt(frame, activity.blue));
        assertEquals(Color.GREEN, colorAt(frame, activity.green));
        assertEquals(Color.YELLOW, colorAt(frame, note[0]));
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
        // A changed block would give a new frame if captures still ran at the 0.25 s interval; the
        // count holds over 1200 ms instead.
        activity.red.setBackgroundColor(Color.YELLOW);
        runFor(1200);
        assertEquals(count, shots().size());
    }
}

/*
 * Drives the screenshot jobs end to end through the stub server: periodic uploads and their
 * fields, skipping an unchanged screen, four ways of hiding views, a frame from a pending task,
 * frames forced by flush and a crash, silence while paused or stopped, and tap events. Tests start
 * through show(), move the main looper with awaitShot or runFor so ticks and captures run, and
 * read uploads back by session token.
 */
package com.lanviza.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanviza.stubs.StubServer;

import org.junit.Test;

import java.time.Duration;

public class ScreenshotJobsTest extends CaptureTestBase {

    @Test
    public void periodicScreenshotsAreUploadedAndAnUnchangedScreenIsNotSentAgain() {
        // Taken before the session starts, so the first shot's timestamp must fall between this
        // and the check.
        long before = System.currentTimeMillis();
        ShownActivity activity = show("video,viewtree,text-on-screen,screenshot-interval=0.25");
        StubServer.Screenshot shot = awaitShot(1);
        assertEquals(ShownActivity.class.getName(), shot.fields.get("screenName"));
        assertEquals("1", shot.fields.get("seq"));
        long time = Long.parseLong(shot.fields.get("timestamp"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        Bitmap frame = image(shot);
        assertEquals(activity.getWindow().getDecorView().getWidth(), frame.getWidth());
        assertEquals(Color.RED, colorAt(frame, activity.red));
        assertTrue(showsText(frame, activity.text));

        // Stilling the dot and letting 600 ms pass first leaves an unchanging screen, so the count
        // must hold through the next 1200 ms.
        stillDot();
        runFor(600);
        int count = shots().size();
        runFor(1200);
        assertEquals(count, shots().size());
        activity.red.setBackgroundColor(Color.YELLOW);
        shot = awaitShot(count + 1);
        assertEquals(Color.YELLOW, colorAt(image(shot), activity.red));

        // The text and view-tree events are awaited after stop; the screen name is cut from the
        // text array, and the password field's text is not expected in it.
        sdk.stop();
        StubServer.Event texts = await(() -> first(session.token, 28));
        assertEquals("[\"WWWWWW\"]", texts.data.optJSONArray("textOnScreen").toString().replace("\"" + ShownActivity.class.getName() + "\",", ""));
        assertNotNull(first(session.token, 23).data.optJSONObject("viewNode"));
    }

    @Test
    public void hiddenViewsAreLeftOutOfTheFrame() {
        // Each block is hidden a different way, the third through a log entry keyed with the view
        // id; the white background shows in their place.
        ShownActivity activity = show("video", a -> {
            sdk.hideView(a.red);
            sdk.hideId(a.blue.getId());
            sdk.logEntry("lanviza-secure-viewid", String.valueOf(a.green.getId()));
            sdk.hideTag("input.secret");
        });
        Bitmap frame = image(awaitShot(1));
        assertEquals(Color.WHITE, colorAt(frame, activity.red));
        assertEquals(Color.WHITE, colorAt(frame, activity.blue));
        assertEquals(Color.WHITE, colorAt(frame, activity.green));
        assertTrue(showsText(frame, activity.text));
        assertFalse(showsText(frame, activity.password));
    }

    @Test
    public void aTaskSetBeforeTheSessionSuppliesTheFrames() {
        final Bitmap supplied = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        supplied.eraseColor(Color.BLUE);
        // Set before show() starts the session; the 64 by 48 size and blue centre at 32, 24 show
        // the upload is the supplied bitmap.
        sdk.setPendingTask(() -> sdk.submitBitmap(supplied));
        show("video");
        Bitmap frame = image(awaitShot(1));
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        assertEquals(Color.BLUE, colorAt(frame, 32, 24));
    }

    @Test
    public void flushAndACrashEachTakeOneFrameNow() {
        // A 600 s interval keeps the timer quiet, so shots 2 and 3 can come only from flush and
        // the crash.
        ShownActivity activity = show("video,screenshot-interval=600");
        awaitShot(1);
        sdk.flush();
        StubServer.Screenshot flushed = awaitShot(2);
        assertEquals(ShownActivity.class.getName(), flushed.fields.get("screenName"));
        assertEquals("2", flushed.fields.get("seq"));
        // The crash frame, unlike the flushed one with seq 2, has no seq field and still shows the
        // screen.
        Thread crash = new Thread(() -> sdk.didCrash("boom", "at nowhere"));
        crash.start();
        StubServer.Screenshot crashShot = awaitShot(3);
        await(() -> crash.isAlive() ? null : crash);
        assertNull(crashShot.fields.get("seq"));
        assertEquals(Color.RED, colorAt(image(crashShot), activity.red));
    }

    @Test
    public void nothingIsCapturedWhilePausedOrAfterStop() {
        ShownActivity activity = show("video,screenshot-interval=0.25");
        awaitShot(1);
        stillDot();
        runFor(600);
        sdk.pause();
        activity.red.setBackgroundColor(Color.YELLOW);
        runFor(300);
        int count = shots().size();
        runFor(1200);
        assertEquals(count, shots().size());
        // Resume gives one frame with the change made while paused; after stop a further change
        // brings none.
        sdk.resume();
        assertEquals(Color.YELLOW, colorAt(image(awaitShot(count + 1)), activity.red));
        sdk.stop();
        activity.red.setBackgroundColor(Color.RED);
        runFor(1200);
        assertEquals(count + 1, shots().size());
    }

    @Test
    public void aTapIsQueuedWithItsViewUntilTheSessionPauses() throws InterruptedException {
        ShownActivity activity = show("video");
        activity.text.setContentDescription("greeting");
        Window window = activity.getWindow();
        // Taps go through the window callback, so the test waits until the touch tracker has
        // wrapped it.
        await(() -> window.getCallback() instanceof TouchTracker.TouchCallback ? window : null);
        tap(window, activity.text, 0);
        sdk.pause();
        tap(window, activity.red, 0);
        sdk.resume();
        sdk.stop();
        // Of the tap while running and the tap while paused, one event of type 26 is found,
        // labelled with the text, not the content description.
        StubServer.Event touch = await(() -> first(session.token, 26));
        assertEquals("WWWWWW", touch.data.optString("label"));
        assertEquals(TextView.class.getName(), touch.data.optString("className"));
        assertEquals(1, server.events(session.token).stream().filter(e -> e.type == 26).count());
    }

    @Test
    public void aTapAcrossATouchRebindIsRecordedAsATap() throws InterruptedException {
        Window window = show("video").getWindow();
        await(() -> window.getCallback() instanceof TouchTracker.TouchCallback ? window : null);
        // Holding 1500 ms lets the once-a-second rebind happen mid-tap; the event still comes with
        // kind 1.
        tap(window, screen.get().text, 1500);
        sdk.stop();
        assertEquals(1, await(() -> first(session.token, 26)).data.optInt("kind"));
    }

    /**
     * Taps through the window's callback of the moment. The touch scan binds the roots again each
     * second, so one run comes while the finger is down for more than a second of real time.
     */
    private static void tap(Window window, View view, long downMs) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        Thread.sleep(downMs);
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private StubServer.Event first(String token, int type) {
        return server.events(token).stream().filter(e -> e.type == type).findFirst().orElse(null);
    }
}

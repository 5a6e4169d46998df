package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanviza.core.ActivityTracker;
import com.lanviza.core.Session;
import com.lanviza.events.CaptureMode;
import com.lanviza.events.LogEvent;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.ByteEncoder;
import com.lanviza.util.CaptureMetadata;
import com.lanviza.util.CapturedFrame;
import com.lanviza.util.EventSink;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewMask;

import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The timer task that takes the periodic screenshots: each tick that is due starts one capture
 * through the coordinator, the captured frame is prepared on a ScreenshotTask and run on the
 * screenshot thread, and the next capture waits until that task reported its outcome. A failed
 * upload is sent again on a later tick.
 */
public class ScreenshotScheduler extends TimerTask implements EventSink, CaptureCallback, ScreenshotTask.TaskListener {
    /**
     * A capture still outstanding after this long counts as too slow.
     */
    private static final long TOO_SLOW_MS = 3000L;
    /**
     * The upload sequence, shared with the one-off captures so their numbers never collide.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    private final ActivityTracker activities;
    private final ScreenshotListener listener;
    private final ScreenshotCoordinator coordinator;
    private final ScreenshotTask task;
    /**
     * Started in the constructor and quit only in stop(); each scheduler owns one such thread.
     */
    private final HandlerThread thread = new HandlerThread(StringTable.SCREENSHOT_THREAD_NAME);
    private final Handler worker;
    private final long interval;

    /**
     * Written from the timer thread and from capture and task callbacks; volatile makes each write
     * visible to the others.
     */
    private volatile boolean stopped, paused, capturePaused, invalidated, busy;
    private volatile long nextCaptureTime, captureStartTime, lastScreenshotTime;
    private volatile ScreenshotSender retry;
    private CaptureMode state;

    public ScreenshotScheduler(EventQueue sender, Settings settings, Session session, ActivityTracker activities, ScreenshotListener listener) {
        this.activities = activities;
        this.listener = listener;
        // Read once; a later settings change does not alter the interval.
        this.interval = settings.getScreenshotInterval();
        // Each new scheduler restarts the shared numbering at 0, one-off captures included.
        sequence.set(0);
        Counter counter = new Counter(interval);
        coordinator = new ScreenshotCoordinator(ScreenshotCoordinator.CaptureMode.MULTIPLE_USE, settings, session, session.getHiddenViewRegistry(), this);
        task = new ScreenshotTask(session.getSessionController().getSessionToken(), sender, settings, counter, counter);
        task.setUploader(session.getSessionController().getHttpClient());
        task.setListener(this, listener);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * One tick: nothing while stopped, paused or not yet due, or while the last frame is still
     * being handled; a capture outstanding too long is reported; a failed upload is sent again
     * before a new capture is taken.
     */
    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // nextCaptureTime starts at 0, so the first unpaused tick captures at once.
        if (stopped || paused || capturePaused || now < nextCaptureTime) {
            return;
        }
        if (busy) {
            // Reported again on every tick until the frame arrives. During task work or a resend,
            // captureStartTime is 0, so nothing is reported.
            if (captureStartTime > 0 && now - captureStartTime > TOO_SLOW_MS) {
                listener.onCaptureTooSlow(now - captureStartTime);
            }
            return;
        }
        // Every outcome must clear busy again, as the drop in onFrame and each TaskListener
        // callback do; a path that left it set would end all captures.
        busy = true;
        // Counted from this tick, not from the end of the work. At interval 1000, work from 5000
        // to 6500 lets the first tick after 6500 capture.
        nextCaptureTime = now + interval;
        final ScreenshotSender request = retry;
        if (request != null) {
            // Cleared before posting, so the request is sent once; a new failure sets it again
            // through onRetry.
            retry = null;
            worker.post(new Runnable() {
                @Override
                public void run() {
                    request.resend();
                }
            });
            return;
        }
        // Cleared here, so only an invalidate during this capture drops its frame.
        invalidated = false;
        // Set before the capture starts, as onFrame ignores any frame that arrives while it is 0.
        captureStartTime = now;
        coordinator.capture(true);
    }

    @Override
    public CaptureMode getState() {
        state = new CaptureMode(sequence.get());
        return state;
    }

    @Override
    public void onScreenshot(Bitmap screenshot, CaptureMetadata metadata, Set<String> texts, List<ViewMask> ads, long millis) {
        onFrame(screenshot, null, metadata, texts, ads, millis);
    }

    @Override
    public void onError(CaptureFailure failure, long elapsedMs) {
        onFrame(null, failure, null, null, null, elapsedMs);
    }

    @Override
    public void onScreenshotSimple(Bitmap window, long elapsedMs) {
        onFrame(window, null, null, null, null, elapsedMs);
    }

    /**
     * Hands a captured frame to the task on the screenshot thread. Nothing is sent when no capture
     * is outstanding, when there is no frame, when a view was hidden while it was taken, or when
     * the scheduler paused or stopped.
     */
    private void onFrame(Bitmap bitmap, CaptureFailure failure, CaptureMetadata metadata, Set<String> texts, List<ViewMask> ads, long millis) {
        // Only the first frame per capture counts; a later one is ignored and leaves busy alone.
        if (captureStartTime == 0) {
            return;
        }
        captureStartTime = 0;
        if (millis > TOO_SLOW_MS) {
            listener.onCaptureTooSlow(millis);
        }
        // No task will report for a dropped frame, so busy is cleared here.
        if ((bitmap == null && failure == null) || invalidated || paused || stopped) {
            busy = false;
            return;
        }
        task.prepare(screenName(activities), bitmap, failure, metadata, texts, ads, lastScreenshotTime, state);
        worker.post(task);
    }

    @Override
    public void log(LogEvent.LogLevel level, String text) {
        LogEvent.LOGGER.log(level, text);
    }

    @Override
    public void onLayoutFailed() {
        busy = false;
    }

    @Override
    public void onNoBitmap() {
        busy = false;
    }

    @Override
    public void onUnchanged() {
        busy = false;
    }

    @Override
    public void onBlank() {
        busy = false;
    }

    @Override
    public void onRetry(ScreenshotSender request) {
        retry = request;
        // retry is set before busy is cleared, so the next tick that sees busy false also sees the
        // request.
        busy = false;
    }

    /**
     * Reported after a successful upload, and after a failure that will not be retried.
     */
    @Override
    public void onDone() {
        lastScreenshotTime = System.currentTimeMillis();
        busy = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Activity-level pause, kept apart from pause() so that an activity resume cannot undo a pause
     * of the session.
     */
    public void pauseCapture() {
        capturePaused = true;
    }

    public void resumeCapture() {
        capturePaused = false;
    }

    /**
     * Moves the next capture one interval ahead, so that no frame is taken mid-transition.
     */
    public void delayCapture() {
        // For example, called at 10000 with interval 1000: no capture before 11000, even if one
        // was due sooner.
        nextCaptureTime = System.currentTimeMillis() + interval;
    }

    @Override
    public void stop() {
        stopped = true;
        cancel();
        // Quitting the looper discards posted work, so a queued task or resend is not run.
        thread.quit();
    }

    /**
     * Drops the frame being captured, as it may show a view that is being hidden.
     */
    public void invalidate() {
        // Affects only a frame not yet received; one already handed to the task is still uploaded.
        invalidated = true;
    }

    /**
     * Delivers an app-supplied frame; it is dropped unless runOnNextFrame set the app's task.
     */
    public void addBitmap(Bitmap bitmap) {
        coordinator.deliverBitmap(bitmap);
    }

    /**
     * From now on each capture runs the app's task, which answers with a frame through
     * addBitmap.
     */
    public void runOnNextFrame(Runnable task) {
        coordinator.useCallbackHandler(task);
    }

    public void setEncryptor(ByteEncoder encryptor) {
        task.setEncryptor(encryptor);
    }

    /**
     * Captures one frame now and uploads it, apart from the periodic screenshots.
     */
    public static void captureNow(final Session session, final ActivityTracker activities) {
        captureNow(session, activities, new FrameCallback() {
            @Override
            public void onFrame(CapturedFrame frame) {
                // Null means no frame came within 3000 ms; nothing is uploaded.
                if (frame == null) {
                    return;
                }
                Settings settings = session.getSettings();
                Counter counter = new Counter(settings.getScreenshotInterval());
                ScreenshotTask task = new ScreenshotTask(session.getSessionController().getSessionToken(), session.getEventSender(), settings, counter, counter);
                task.setUploader(session.getSessionController().getHttpClient());
                task.setEncryptor(session.getEncryptor());
                // The outcome goes to these listeners, not to a scheduler, so no scheduler's busy
                // flag or retry is touched.
                task.setListener(new NoOpCallbacks(), new NoOpValueListener());
                task.prepare(screenName(activities), frame.getBitmap(), null, null, null, null, 0, new CaptureMode(sequence.get()));
                new Thread(task).start();
            }
        });
    }

    /**
     * Captures one frame; the callback gets it on the main thread, or null if none came within
     * 3000 ms.
     */
    public static void captureNow(Session session, ActivityTracker activities, FrameCallback callback) {
        SingleShotCallback shot = new SingleShotCallback(new Counter(0), LogEvent.LOGGER, callback);
        shot.scheduleTimeout(null);
        new ScreenshotCoordinator(ScreenshotCoordinator.CaptureMode.SINGLE_USE, session.getSettings(), session, session.getHiddenViewRegistry(), shot).capture(true);
    }

    private static String screenName(ActivityTracker activities) {
        Activity activity = activities.getCurrentActivity();
        // The full class name, such as com.lanviza.example.ExampleApp; null when no activity is
        // tracked.
        return activity == null ? null : activity.getClass().getName();
    }

    /**
     * The shared sequence and an interval, for a ScreenshotTask.
     */
    private static class Counter implements DataProvider, IntervalSource {
        private final long interval;

        Counter(long interval) {
            this.interval = interval;
        }

        @Override
        public int getSequence() {
            return sequence.get();
        }

        @Override
        public void nextSequence() {
            sequence.incrementAndGet();
        }

        @Override
        public long getInterval() {
            return interval;
        }
    }

    public interface ScreenshotListener {
        void onNetworkLost();

        void onCaptureTooSlow(long elapsedMs);

        void onFrameSent(int bytes);
    }
}

/*
 * Turns one capture into at most one FrameCallback.onFrame call. The first of onScreenshot,
 * onError, onScreenshotSimple or the timeout set by scheduleTimeout delivers its frame, or null,
 * and sets done; later ones deliver nothing. Each of these also runs any task given to
 * setPendingTask and then clears it.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanviza.events.CaptureMode;
import com.lanviza.events.LogEvent;
import com.lanviza.util.CaptureMetadata;
import com.lanviza.util.CapturedFrame;
import com.lanviza.util.ViewMask;

import java.util.List;
import java.util.Set;

public class SingleShotCallback implements CaptureCallback {
    private static final int TIMEOUT_MS = 3000;
    private final Handler mainHandler;
    private final DataProvider provider;
    private final LogEvent.Logger logger;
    private final FrameCallback listener;
    /**
     * Guarded by this object's lock, which is shared by the synchronized callbacks and the timeout
     * runnable.
     */
    private boolean done;
    private Runnable pendingTask;

    public SingleShotCallback(DataProvider dataProvider, LogEvent.Logger logger, FrameCallback listener) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.done = false;
        this.listener = listener;
        this.logger = logger;
        this.provider = dataProvider;
    }

    private void runPending() {
        Runnable task = pendingTask;
        if (task != null) {
            task.run();
            // Cleared after running, so a later callback or the timeout does not run the same task
            // again.
            pendingTask = null;
        }
    }

    @Override
    public CaptureMode getState() {
        // Each call builds a fresh capture state from the provider's current sequence.
        return new CaptureMode(provider.getSequence());
    }

    @Override
    public void log(LogEvent.LogLevel level, String message) {
        logger.log(level, message);
    }

    /**
     * After TIMEOUT_MS (3000 ms) on the main thread, a capture that has not been delivered is
     * reported as too slow and given a null frame.
     */
    public void scheduleTimeout(final ScreenshotScheduler.ScreenshotListener timeoutCallback) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SingleShotCallback.this) {
                    if (!done) {
                        if (timeoutCallback != null) {
                            timeoutCallback.onCaptureTooSlow(TIMEOUT_MS);
                        }
                        if (listener != null) {
                            listener.onFrame(null);
                        }
                        done = true;
                    }
                    // The pending task runs even when a frame was already delivered, so a task set
                    // after delivery still runs at the timeout.
                    runPending();
                }
            }
        }, TIMEOUT_MS);
    }

    @Override
    public synchronized void onScreenshot(Bitmap screenshot, CaptureMetadata metadata, Set<String> texts, List<ViewMask> ads, long millis) {
        if (!done) {
            if (listener != null) {
                if (screenshot != null) {
                    // A screenshot is wrapped with its metadata; a null one is delivered as a null
                    // frame rather than skipped.
                    listener.onFrame(new CapturedFrame(Bitmap.createBitmap(screenshot), metadata));
                } else {
                    listener.onFrame(null);
                }
            }
            done = true;
        }
        runPending();
    }

    @Override
    public synchronized void onError(CaptureFailure captureFailure, long elapsedMs) {
        if (!done) {
            if (listener != null) {
                listener.onFrame(null);
            }
            done = true;
        }
        runPending();
    }

    @Override
    public synchronized void onScreenshotSimple(Bitmap bitmap, long elapsedMs) {
        if (!done) {
            if (listener != null) {
                if (bitmap != null) {
                    listener.onFrame(new CapturedFrame(Bitmap.createBitmap(bitmap), null));
                } else {
                    listener.onFrame(null);
                }
            }
            done = true;
        }
        runPending();
    }

    /**
     * Synchronized like the methods that run the task, so a task set meanwhile is not cleared.
     */
    public synchronized void setPendingTask(Runnable task) {
        this.pendingTask = task;
    }

}

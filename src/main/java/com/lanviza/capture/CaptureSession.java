package com.lanviza.capture;

import android.graphics.Canvas;

import com.lanviza.events.LogEvent;

/**
 * One capture in progress: reports its frame once with finish(), or no frame with cancel().
 */
public interface CaptureSession {
    void log(LogEvent.LogLevel level, String message);

    /**
     * A canvas over a fresh copy of the frame, to paint masks on.
     */
    Canvas newCanvas();

    /**
     * Call finish or cancel exactly once per capture, never both.
     */
    void finish();

    void cancel();
}

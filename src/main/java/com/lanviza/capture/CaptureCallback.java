/*
 * Receives the outcome of one capture, either a screenshot with metadata, texts and ad masks, a
 * plain window bitmap, or a failure with elapsed time, and supplies the capture state; it also
 * accepts log messages.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;

import com.lanviza.events.CaptureMode;
import com.lanviza.events.LogEvent;
import com.lanviza.util.CaptureMetadata;
import com.lanviza.util.ViewMask;

import java.util.List;
import java.util.Set;

public interface CaptureCallback extends LogEvent.Logger {

    void onScreenshot(Bitmap screenshot,
                      CaptureMetadata metadata,
                      Set<String> texts,
                      List<ViewMask> ads,
                      long millis);

    void onError(CaptureFailure failure, long elapsedMs);

    void onScreenshotSimple(Bitmap window, long elapsedMs);

    CaptureMode getState();

}

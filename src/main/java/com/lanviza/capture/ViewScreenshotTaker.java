package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.events.CaptureMode;
import com.lanviza.events.LogEvent;
import com.lanviza.util.CaptureMetadata;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewMask;
import com.lanviza.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes screenshots of the given views and returns a {@link Bitmap}, masking
 * hidden elements, including elements inside WebViews.
 */
public class ViewScreenshotTaker implements ViewsListener {
    private final HiddenViewRegistry hiddenViews;
    private final CaptureCallback listener;
    private CaptureOptions options = new CaptureOptions();

    /**
     * Creates a new utility for visual rendering.
     *
     * @param hiddenViews The views and selectors to mask.
     * @param listener  Screenshot active listener
     */
    public ViewScreenshotTaker(HiddenViewRegistry hiddenViews, CaptureCallback listener) {
        this.hiddenViews = hiddenViews;
        this.listener = listener;
    }

    /**
     * Takes screenshot and masks every element which has a selector that matches
     * any of the CSS selectors in the list of "hidden" selectors.
     */
    private void captureBitmap(final int width, int height, final HiddenViewRegistry hidden, final List<View> views, final CaptureMode mode, final CaptureCallback callback) {
        // Every exit path must call the callback exactly once, with nulls on failure, so callers
        // are never left waiting.
        try {
            if (views.isEmpty()) {
                // There are no views or their visibility is false, no use of continuing.
                callback.onScreenshot(null, null, null, null, 0);
                return;
            }

            if (width <= 0 || height <= 0) {
                // Nothing to draw on with an empty size.
                callback.onScreenshot(null, null, null, null, 0);

                return;
            }

            Bitmap initialBitmap;

            try {
                // bitmap allocation may throw OOME here
                initialBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (final OutOfMemoryError e) {
                Log.e(Config.LOG_TAG, StringTable.SCREENSHOT_OUT_OF_MEMORY);

                callback.onScreenshot(null, null, null, null, 0);

                return;
            }

            final int webViewCount = ViewUtils.countViews(views, WebView.class);

            // Selectors of the elements to hide
            final Set<String> tags = hidden.getHiddenTags();

            // When masks are calculated here, they will be returned back to clients in callback call
            final List<ViewMask> masks = new ArrayList<>();
            final Bitmap screenshot = initialBitmap;

            // finish and cancel share the finished flag, so only the first of them reports a
            // result; later calls do nothing.
            CaptureSession session = new CaptureSession() {
                private long startTime = System.currentTimeMillis();
                private Bitmap bitmap = screenshot;
                private boolean finished = false;

                @Override
                public void log(LogEvent.LogLevel level, String message) {
                    callback.log(level, message);
                }

                @Override
                public synchronized Canvas newCanvas() {
                    // Create a new bitmap to provide
                    Bitmap old = bitmap;
                    // Copies the current bitmap before recycling it, so mask drawing starts from
                    // the captured pixels and the recycled bitmap is never drawn on.
                    bitmap = old.copy(screenshot.getConfig(), true);
                    old.recycle();

                    return new Canvas(bitmap);
                }

                @Override
                public synchronized void finish() {
                    if (finished) {
                        return;
                    }

                    mode.recordCaptureTime();

                    finished = true;
                    Set<String> texts = new HashSet<>();
                    final CaptureMetadata captureMetadata = ViewUtils.buildMetadata(views, hidden, width, height, texts);

                    // Screenshot has been completed, send a callback to provide the bitmap
                    callback.onScreenshot(bitmap,
                            options.includeMask ? captureMetadata : null,
                            options.includeSelectors ? texts : null,
                            masks, System.currentTimeMillis() - startTime);
                }

                @Override
                public synchronized void cancel() {
                    if (finished) {
                        return;
                    }

                    mode.recordCaptureTime();

                    finished = true;
                    callback.onScreenshot(null, null, null, null, 0);
                }
            };

            final Canvas initialCanvas = new Canvas(initialBitmap);
            // Script-based masking is used only when there is both a WebView and at least one
            // hidden selector.
            if (webViewCount > 0 && tags.size() > 0) {
                mode.setMethod(CaptureMode.CaptureKind.LEGACY);

                final ViewMasker captureInstance = new ViewMasker(initialCanvas, views, masks, hidden, options.createLayer());

                // If any webviews exist, we need to perform additional checks
                // by adding scripts to the website at runtime, in other words,
                // we utilize WebViewCapture to check for DOM mutations ourselves.

                WebViewCapture capture = new WebViewCapture(tags, views, captureInstance, session);

                // The session is finished with a screenshot only if no mutations are detected.
                capture.capture();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && webViewCount <= 0 && options.pixelCopyEnabled) {

                mode.setMethod(CaptureMode.CaptureKind.PIXEL_COPY);

                ScreenCapturer fullActivityCapturer = new ScreenCapturer(initialCanvas, views, masks, hidden, session);

                fullActivityCapturer.captureAll();
            } else {
                mode.setMethod(CaptureMode.CaptureKind.LEGACY);

                ViewMasker legacyCapturer = new ViewMasker(initialCanvas, views, masks, hidden, options.createLayer());

                // No WebView masking is needed, so the screenshot is sent once it's drawn.
                legacyCapturer.draw(null);
                session.finish();
                session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden web elements");
            }
        } catch (Throwable e) {
            Log.e(Config.LOG_TAG, StringTable.SCREENSHOT_FAILED, e);
            callback.onScreenshot(null, null, null, null, 0);
        }
    }

    @Override
    public void onViewsFound(View[] views, CaptureMode mode) {
        final List<View> validViews = ViewUtils.getValidViews(views);
        captureBitmap(ViewUtils.measureWidth(validViews), ViewUtils.measureHeight(validViews), this.hiddenViews, validViews, mode, this.listener);
    }

    public void setLegacyEnabled(boolean legacyEnabled) {
        this.options.legacyEnabled = legacyEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.options.logEnabled = logEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.options.debugEnabled = debugEnabled;
    }

    public void setVerbose(boolean verbose) {
        this.options.verbose = verbose;
    }

    public void setIncludeSelectors(boolean selectors) {
        this.options.includeSelectors = selectors;
    }

    public void setIncludeMask(boolean includeMask) {
        this.options.includeMask = includeMask;
    }

    public void setPixelCopyEnabled(boolean pixelCopyEnabled) {
        this.options.pixelCopyEnabled = pixelCopyEnabled;
    }
}

package com.lanviza.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.events.LogEvent;
import com.lanviza.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class to handle WebView screenshot inspection logic
 */
public class WebViewCapture {
    private static final String logTag = "WebViewPainter";
    private static final long recheckDelay = 64L;

    /**
     * Counts outstanding asynchronous WebView operations; the step that decrements it to zero is
     * the one that moves the capture forward, so every increment must be matched by exactly one
     * decrement.
     */
    final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Keyed by WebView identity; an entry is created on first sight and later snapshots are only
     * compared against it, never stored.
     */
    final Map<WebView, WebViewSnapshot> snapshots = new HashMap<>();

    final ViewMasker capturer;
    final CaptureSession session;
    final List<View> views;
    private final CanvasLayer drawer;
    Canvas canvas = null;

    /**
     * Runs once every mutation observer has been installed, to begin the visual-state phase.
     */
    interface CaptureStarter {
        void start();
    }

    /**
     * Receives the mask layer (null when no element matched) and the parsed script result, whose
     * first element holds the mutation count.
     */
    interface ResultCallback {
        void onResult(CanvasLayer maskedFrame, JSONArray result);
    }

    /**
     * Waits until every WebView has rendered its current DOM before the masker draws, so the drawn
     * frame matches the observed state.
     */
    class VisualStateStarter implements CaptureStarter {
        final ViewMasker masker;
        final List<View> views;

        VisualStateStarter(List<View> views, ViewMasker masker) {
            this.views = views;
            this.masker = masker;
        }

        @Override
        public void start() {
            int totalWebViews = 0;
            for (View item : views) {
                List<WebView> webViews = ViewUtils.findViewsByClass(item, WebView.class);
                for (WebView webView : webViews) {
                    totalWebViews += 1;
                    // Receive triggered visual state callback using hash code of the webview
                    pendingCount.incrementAndGet();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request id is the WebView's hash code, so onComplete can tell its
                        // own request from others and only a matching id decrements the count.
                        webView.postVisualStateCallback(webView.hashCode(), new WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long requestId) {
                                // Snapshot taken on every completion, even a non-matching id, so
                                // later comparisons see how the WebView looked when it rendered.
                                WebViewCapture.this.snapshotWebView(webView);
                                if (webView.hashCode() == requestId && pendingCount.decrementAndGet() == 0) {
                                    // At this point, the WebView's DOM state has been rendered
                                    // and can be drawn as part of subsequent canvas calls
                                    masker.draw(getDrawer());

                                    // A second snapshot after drawing is compared with the first;
                                    // a difference deactivates that WebView's snapshot.
                                    WebViewCapture.this.snapshotWebView(webView);
                                }
                            }
                        });
                    } else {
                        // Visual state callbacks need API 23, so below that the capture is given
                        // up. The count incremented above is never decremented on this path.
                        session.cancel();
                    }
                }
            }

            // With no WebViews nothing would ever reach zero, so the frame is drawn and the
            // session finished here.
            if (totalWebViews == 0) {
                session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
                masker.draw(null);
                session.finish();
            }
        }
    }

    /**
     * Creates a painter whose {@link CanvasLayer} takes into account WebViews: iterates through them and draws their selectors with respect to their
     * position and scroll values.
     *
     * @param selectors    Hidden selectors
     * @param capturer     Used as a "delegate" for picture drawing, the result image is used as the background image.
     * @param session      The capture in progress
     */
    public WebViewCapture(Set<String> selectors, List<View> views, ViewMasker capturer, CaptureSession session) {
        this.drawer = createDrawer(selectors);
        this.capturer = capturer;
        this.session = session;
        this.views = views;
    }

    final CanvasLayer getDrawer() {
        return drawer;
    }

    /**
     * Evaluates a JavaScript command in the given WebView.
     */
    private void evaluateScript(WebView webView, String script, ValueCallback<String> callback) {
        // Incremented even on the pre-19 path, where the callback decrements it at once, which
        // keeps the pairing balanced.
        pendingCount.incrementAndGet();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, callback);
        } else {
            // On older API levels evaluateJavascript is not available (it was introduced in Android 4.4),
            // so the callback reports a null result

            callback.onReceiveValue(null);
        }
    }

    /**
     * Adds a mutation observers to a WebView to determine if any mutations occurred. This is required to
     * ensure the WebView really has no mutations to apply when taking multiple screenshots.
     */
    private void attachObserver(final WebView webView, ViewMasker lastCapturer) {
        // Each call builds its own starter, but only the callback that brings the count to zero
        // runs one.
        final CaptureStarter starter = createStarter(views, lastCapturer);

        // Create a JavaScript callback which sets mutationObserver and its counter to body element
        String script = "(function() {" +
                "    const body = document.getElementsByTagName('body')[0];" +
                "    const config = { attributes: true, childList: true, subtree: true };" +
                "    const callback = function(mutations) {" +
                "        body._lanviza_mutation_counter++;" +
                "    };" +
                "    const observer = new MutationObserver(callback);" +
                "    observer.observe(body, config);" +
                "    body._lanviza_mutation_counter = 0;" +
                "    body._lanviza_mutation_observer = observer;" +
                "})();";

        // The script's return value is ignored; only its completion matters for the count.
        evaluateScript(webView, script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (pendingCount.decrementAndGet() == 0) {
                    // All mutation observers have been installed, we can proceed
                    starter.start();
                }
            }
        });
    }

    private void snapshotWebView(WebView webView) {
        recordSnapshot(webView, false);
    }

    /**
     * With shouldBeEqual true only scale and scroll are compared; otherwise every captured field
     * must match. Any mismatch deactivates the stored snapshot, and it never becomes active again.
     */
    private void recordSnapshot(WebView webView, boolean shouldBeEqual) {
        if (!snapshots.containsKey(webView)) {
            snapshots.put(webView, new WebViewSnapshot(webView));
        } else {
            WebViewSnapshot currentSnapshot = snapshots.get(webView);
            WebViewSnapshot newSnapshot = new WebViewSnapshot(webView);

            if (shouldBeEqual && !currentSnapshot.matchesPosition(newSnapshot)) {
                currentSnapshot.deactivate();
            } else if (!shouldBeEqual && !currentSnapshot.equals(newSnapshot)) {
                currentSnapshot.deactivate();
            }
        }
    }

    private ResultCallback createResultCallback(final Set<String> selectors) {
        return new MutationResultHandler(selectors);
    }


    private CanvasLayer createDrawer(final Set<String> selectors) {

        final ResultCallback resultCallback = createResultCallback(selectors);

        // A one-shot layer: the started flag makes any later draw call do nothing.
        return new CanvasLayer() {
            private boolean started = false;
            /**
             * The masks of every element that any script reported, in every WebView.
             */
            private final List<RectF> masks = new ArrayList<>();

            /**
             * Generates a JavaScript command to emit the bounding rects of the elements matching the selector.
             */
            private String buildScript(String selector) {
                // Escape the selector so it stays inside the quoted JavaScript string
                String quotedSelector = String.valueOf(selector).replace("\\", "\\\\").replace("'", "\\'");
                // The script reads the counter and disconnects the observer that attachObserver
                // installed. Both stay on the body, so the script of each selector on the page reads
                // the same count. It returns [[count], rects], where each rect is in CSS pixels
                // relative to the viewport.
                return "(function() {" +
                        "    var elements = document.querySelectorAll('" + quotedSelector + "');" +
                        "    var output = [];" +
                        "    for (var i=0; i<elements.length; i++) {" +
                        "        var box = elements[i].getBoundingClientRect();" +
                        "        var size = [box.left, box.top, box.right, box.bottom];" +
                        "        output.push(size);" +
                        "    }" +
                        "    const body = document.getElementsByTagName('body')[0];" +
                        "    const count = body._lanviza_mutation_counter;" +
                        "    const observer = body._lanviza_mutation_observer;" +
                        "    observer.disconnect();" +
                        "    return [[count], output];" +
                        "})();";
            }

            /**
             * Inspects every WebView and masks the elements matching the selectors.
             */
            @Override
            public void draw(final Canvas canvas, final CanvasLayer lastDrawer) {
                if (started) {
                    return;
                }

                // A null canvas means nothing can be drawn, so the session is cancelled before any
                // script runs.
                if (canvas == null) {
                    session.cancel();
                    return;
                }

                started = true;
                final List<Runnable> runnables = new ArrayList<>();
                int totalWebViews = 0;

                for (View item : views) {
                    final View container = item;
                    // Start exporting selectors' positions by iterating on every WebView and use their bounds to define the mask area
                    List<WebView> webViews = ViewUtils.findViewsByClass(item, WebView.class);
                    for (final WebView webView : webViews) {
                        // Reached at least one webview : collected so we can determine if we should send capture or not
                        snapshotWebView(webView);
                        totalWebViews += 1;

                        if (selectors.size() > 0) {

                            // Evaluates a script for every selector
                            for (final String selector : selectors) {
                                final String script = buildScript(selector);

                                // JavaScript timers stay paused until the callback resumes them,
                                // so animations cannot change the DOM between measuring and
                                // drawing.
                                webView.pauseTimers();

                                // When selectors are ready, do the actual drawing
                                final ValueCallback callbackValue = new ValueCallback<String>() {

                                    // Converts float points into rect
                                    private RectF toRect(double left, double top, double right, double bottom) {
                                        return new RectF(toPixels(left), toPixels(top), toPixels(right), toPixels(bottom));
                                    }

                                    // Converts float points to pixels
                                    private float toPixels(double value) {
                                        final DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();

                                        // Example: densityDpi 480 gives 480 / 160 = 3, and density
                                        // is 3.0, so with scale 1 a CSS value of 10 maps to 10
                                        // pixels.
                                        return (float) value * (metrics.densityDpi / 160.0f) * webView.getScale() / metrics.density;
                                    }

                                    private RectF offsetRect(RectF rect, View rectView, View offsetView) {
                                        int[] rectOrigin = new int[2];
                                        int[] offsetOrigin = new int[2];

                                        rectView.getLocationOnScreen(rectOrigin);
                                        offsetView.getLocationOnScreen(offsetOrigin);

                                        DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();
                                        // Any screen height the root view does not cover, taken as
                                        // at least 0, is added to the vertical offset.
                                        int navBarHeight = Math.max(0, metrics.heightPixels - container.getRootView().getMeasuredHeight());

                                        int scrollX = webView.getScrollX();
                                        int scrollY = webView.getScrollY();

                                        int offsetX = (rectOrigin[0] - offsetOrigin[0]) - scrollX;
                                        int offsetY = (rectOrigin[1] - offsetOrigin[1]) - scrollY + navBarHeight;
                                        // Grows the rect by about one density unit on every side,
                                        // e.g. 3 px at 480 dpi, so anti-aliased element edges are
                                        // still covered.
                                        int pixel = (int) Math.ceil(metrics.densityDpi / 160.0f);

                                        return new RectF(rect.left + offsetX - pixel,
                                                rect.top + offsetY - pixel,
                                                rect.right + offsetX + pixel,
                                                rect.bottom + offsetY + pixel);
                                    }

                                    // Clips the mask to the WebView's on-screen bounds. The result
                                    // can be empty if the rect lies outside it.
                                    private RectF intersect(RectF rect, View view) {
                                        RectF canvasRect;
                                        int[] viewOrigin = new int[2];
                                        view.getLocationOnScreen(viewOrigin);
                                        canvasRect = new RectF(viewOrigin[0], viewOrigin[1], viewOrigin[0] + view.getWidth(), viewOrigin[1] + view.getHeight());

                                        return new RectF(Math.max(rect.left, canvasRect.left),
                                                Math.max(rect.top, canvasRect.top),
                                                Math.min(rect.right, canvasRect.right),
                                                Math.min(rect.bottom, canvasRect.bottom));
                                    }

                                    @Override
                                    public void onReceiveValue(String value) {
                                        // A Java null comes only from the evaluateScript path
                                        // below API 19.
                                        if (value == null) {
                                            Log.w(Config.LOG_TAG, "Skipping WebView screenshot due to api level incompatibility");
                                            webView.resumeTimers();
                                            session.cancel();
                                            return;
                                        }

                                        // The string "null" means the script produced no value,
                                        // for example when the page has no body.
                                        if (value.equals("null")) {
                                            Log.w(Config.LOG_TAG, "Skipping WebView screenshot due to null response from WebView");
                                            webView.resumeTimers();
                                            session.cancel();
                                            return;
                                        }

                                        // Record the WebView's position for the mutation checks
                                        recordSnapshot(webView, true);

                                        CanvasLayer drawer = null;

                                        try {
                                            final JSONArray jsonArray = new JSONArray(value);

                                            // Create a mask layer only when a WebView reported matching elements;
                                            // it draws the masks of every element reported so far
                                            if (jsonArray.length() == 2) {
                                                final JSONArray rects = jsonArray.getJSONArray(1);

                                                for (int i = 0; i < rects.length(); i++) {
                                                    final JSONArray rectArray = rects.getJSONArray(i);

                                                    final Double left = rectArray.getDouble(0);
                                                    final Double top = rectArray.getDouble(1);
                                                    final Double right = rectArray.getDouble(2);
                                                    final Double bottom = rectArray.getDouble(3);

                                                    masks.add(intersect(offsetRect(toRect(left, top, right, bottom), webView, container), webView));
                                                }
                                                if (!masks.isEmpty()) {
                                                    drawer = new CanvasLayer() {
                                                        @Override
                                                        public void draw(Canvas canvas, CanvasLayer inner) {
                                                            Paint paint = new Paint();
                                                            paint.setColor(Color.BLACK);

                                                            for (RectF baseRect : masks) {
                                                                canvas.drawRect(baseRect, paint);
                                                            }
                                                        }
                                                    };
                                                }
                                            }

                                            // Once everything has been calculated, we can continue with the mutation lifecycle
                                            if (pendingCount.decrementAndGet() == 0) {
                                                resultCallback.onResult(drawer, jsonArray);
                                            }

                                            webView.resumeTimers();
                                        } catch (JSONException e) {
                                            Log.e(Config.LOG_TAG, "Error during receiving selector rect: ", e);
                                            webView.resumeTimers();
                                        }
                                    }
                                };

                                // Draw the previous layer, then evaluate the script
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The previous layer is drawn before each script runs, so
                                        // its pixels are already on the canvas when masks are
                                        // added.
                                        lastDrawer.draw(canvas, null);
                                        evaluateScript(webView, script, callbackValue);
                                    }
                                };

                                runnables.add(runnable);
                            }
                        } else {
                            // Not a single selector, no need to run script to get proper coordinates and simply call the capturer's draw method,
                            // once, at the first WebView
                            if (totalWebViews == 1) {
                                capturer.draw(null);
                                session.finish();
                                session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden WebView elements");
                            }
                        }
                    }
                }

                // If webviews not found in activity, send screenshot right away
                if (totalWebViews == 0) {
                    capturer.draw(null);
                    session.finish();
                    session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
                }

                // The runnables run only after the loop, so every WebView has been counted and
                // snapshotted before any script can call back.
                for (Runnable item : runnables) {
                    item.run();
                }
            }
        };
    }

    private CaptureStarter createStarter(final List<View> views, final ViewMasker lastCapturer) {
        return new VisualStateStarter(views, lastCapturer);
    }

    /**
     * Starts capturing WebView.
     */
    public void capture() {
        // Mutation observers are installed only on API 23+, where visual state callbacks exist;
        // below that any WebView cancels the capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            session.log(LogEvent.LogLevel.I, "Installing WebView mutation observers...");
            // State from a previous capture is reset so the counts and snapshots belong to this
            // run only.
            snapshots.clear();
            pendingCount.set(0);

            int totalWebViews = 0;
            for (View item : views) {
                List<WebView> webViews = ViewUtils.findViewsByClass(item, WebView.class);
                for (WebView webView : webViews) {
                    totalWebViews += 1;
                    attachObserver(webView, capturer);
                }
            }

            // If webviews not found in activity, send screenshot right away
            if (totalWebViews == 0) {
                capturer.draw(null);
                session.finish();
                session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
            }
        } else {
            int webViewCount = 0;
            for (View item : views) {
                List<WebView> webViews = ViewUtils.findViewsByClass(item, WebView.class);
                for (WebView ignored : webViews) {
                    webViewCount++;
                }
            }

            if (webViewCount > 0) {
                session.cancel();
            } else {
                capturer.draw(null);
                session.finish();
                session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 WebViews");
            }
        }
    }

    class MutationResultHandler implements ResultCallback {
        final Set selectors;

        MutationResultHandler(Set selectors) {
            this.selectors = selectors;
        }

        @Override
        public void onResult(CanvasLayer maskedFrame, JSONArray result) {
            if (selectors.size() > 0) {
                HashSet<WebView> visited = new HashSet<>();
                Iterator<View> viewIterator = views.iterator();

                while (viewIterator.hasNext()) {
                    View container = viewIterator.next();

                    for (WebView webView : ViewUtils.findViewsByClass(container, WebView.class)) {
                        if (visited.contains(webView)) {
                            continue;
                        }

                        visited.add(webView);
                        recordSnapshot(webView, true);

                        if (result == null) {
                            Log.w(Config.LOG_TAG, "Skipping WebView screenshot due to api level incompatibility");
                            session.cancel();
                            return;
                        }

                        // Non-short-circuit "|": when the array is null the right side throws a
                        // NullPointerException, and the caller's catch only handles JSONException.
                        // Any count other than exactly [0] counts as a mutation.
                        boolean hadMutations = result.optJSONArray(0) == null | !result.optJSONArray(0).toString().equals("[0]");

                        if (hadMutations) {
                            // DOM mutations upon first screenshot detected, so any other screenshots must be discarded!
                            Log.v(Config.LOG_TAG, "Mutation observed during screenshots of WebView, skipping sending screenshots! " + result.optJSONArray(0));
                            session.cancel();
                            return;
                        }

                        // Guards the final check so it runs only after every pending script has
                        // returned.
                        if (pendingCount.get() == 0) {
                            // All scripts have returned, check the snapshots for mutations
                            boolean isActive = true;

                            for (WebView snapshotView : snapshots.keySet()) {
                                recordSnapshot(snapshotView, true);
                                isActive = isActive && snapshots.get(snapshotView).getActive();
                            }

                            if (maskedFrame != null && isActive) {
                                // draw the masks onto a fresh canvas
                                canvas = session.newCanvas();
                                maskedFrame.draw(canvas, null);

                                // Checks positions once more after 64 ms; the session finishes
                                // only if nothing moved in the meantime.
                                container.postDelayed(new DelayedRecheckTask(), recheckDelay);
                            } else {
                                Log.v(Config.LOG_TAG, "Mutation detected during screenshots of WebView due to user gesture or DOM animations, skipping sending screenshots!");
                                session.cancel();
                            }
                            // The check above covered every WebView's snapshot, so it runs once.
                            return;
                        }
                    }
                }
            } else {
                if (pendingCount.get() == 0) {
                    capturer.draw(null);
                    session.finish();
                    session.log(LogEvent.LogLevel.I, "Took a screenshot with 0 hidden WebView elements");
                }
            }
        }

        private class DelayedRecheckTask implements Runnable {
            private DelayedRecheckTask() {
            }

            @Override
            public void run() {
                boolean isActive = true;
                Iterator<WebView> iterator = snapshots.keySet().iterator();

                while (iterator.hasNext()) {
                    WebView webView = iterator.next();
                    recordSnapshot(webView, true);
                    isActive = isActive && snapshots.get(webView).getActive();
                    // Restores each WebView's original layer type, which the snapshot switched to
                    // hardware.
                    snapshots.get(webView).restoreLayer();
                }

                if (isActive) {
                    session.finish();
                    session.log(LogEvent.LogLevel.I, "Took a screenshot with " + selectors.size() + " hidden web elements");
                } else {
                    Log.v(Config.LOG_TAG, "Mutation detected during screenshots of WebView after threshold delay!");
                    session.cancel();
                }
            }
        }
    }
}

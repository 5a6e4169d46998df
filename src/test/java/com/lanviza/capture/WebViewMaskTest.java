/*
 * Runs WebViewCapture's drawer once over two laid-out WebViews and checks how the frame ends: the
 * session records finish or cancel, and the canvas it hands out gets black boxes where the
 * answered boxes lie. Where selectors are given, the test answers each WebView's last evaluated
 * script by hand before running the looper.
 */
package com.lanviza.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanviza.events.LogEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The WebView step of a capture, from the frame's draw on. Robolectric runs no page, so the test
 * answers each WebView's selector script as a page with no mutations would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewMaskTest {
    /**
     * Every finish or cancel call in order, so a test can check the frame ended exactly once.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final List<WebView> webViews = new ArrayList<>();
    private Bitmap masks;

    /**
     * Each newCanvas call gives a fresh 320 by 470 bitmap, the frame's size, kept in masks for the
     * checks.
     */
    private final CaptureSession session = new CaptureSession() {
        public void log(LogEvent.LogLevel level, String message) { }
        public Canvas newCanvas() {
            masks = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
            return new Canvas(masks);
        }
        public void finish() { outcomes.add("finish"); }
        public void cancel() { outcomes.add("cancel"); }
    };

    /**
     * Two WebViews, one above the other, that show their pages at a scale of 1 and take the size
     * and place that the layout gives them, which Robolectric's WebView engine does not keep.
     */
    private void drawTwoWebViews(Set<String> selectors) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 2; i++) {
            WebView webView = new WebView(activity) {
                @Override
                public float getScale() { return 1; }

                @Override
                protected void onMeasure(int width, int height) {
                    // Takes the whole size the spec offers, 300 by 200 from the LayoutParams
                    // below.
                    setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
                }

                @Override
                protected boolean setFrame(int left, int top, int right, int bottom) {
                    mLeft = left;
                    mTop = top;
                    mRight = right;
                    mBottom = bottom;
                    return true;
                }
            };
            root.addView(webView, new LinearLayout.LayoutParams(300, 200));
            webViews.add(webView);
        }
        activity.setContentView(root);
        // Lets the layout pass place both views before the capture reads their positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> views = Collections.singletonList(activity.getWindow().getDecorView());
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        ViewMasker masker = new ViewMasker(frame, views, new ArrayList<>(), new HiddenViewRegistry(), new CaptureOptions());
        // The inner draw callback is empty; the test looks only at the WebView step's outcome and
        // masks.
        new WebViewCapture(selectors, views, masker, session).getDrawer().draw(frame, (canvas, inner) -> { });
    }

    @Test
    public void everyMatchedElementOfEveryWebViewIsMaskedAndTheFrameFinishedOnce() {
        drawTwoWebViews(Collections.singleton("input.secret"));
        // two elements match in the first page, one in the second
        shadowOf(webViews.get(0)).getLastEvaluatedJavascriptCallback().onReceiveValue("[[0],[[10,10,40,40],[100,100,140,140]]]");
        shadowOf(webViews.get(1)).getLastEvaluatedJavascriptCallback().onReceiveValue("[[0],[[10,10,40,40]]]");
        // After both answers and a looper run, the outcomes must be one finish, not one per
        // WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[finish]", outcomes.toString());
        // Each probe, 25,25 or 120,120 from its view's corner, lies inside a box answered for that
        // view, so at scale 1 it must be black.
        for (int[] at : new int[][] {{0, 25}, {0, 120}, {1, 25}}) {
            int[] origin = new int[2];
            webViews.get(at[0]).getLocationOnScreen(origin);
            assertEquals(Color.BLACK, masks.getPixel(origin[0] + at[1], origin[1] + at[1]));
        }
    }

    @Test
    public void withoutSelectorsTheFrameIsFinishedOnce() {
        // Without selectors no script is answered, and finish is already recorded when draw
        // returns.
        drawTwoWebViews(Collections.emptySet());
        assertEquals("[finish]", outcomes.toString());
    }
}

/*
 * Records a WebView's scale, scroll offsets, drawable state, drawing cache, cache mode, drawing
 * time, drawing id and content height when constructed, so two snapshots can be compared to tell
 * whether the view changed in between. Constructing one also switches the WebView to a hardware
 * layer and keeps the previous layer type for restoreLayer to put back. equals compares every
 * recorded value, while matchesPosition compares only scale and scroll. The active flag starts
 * true and only deactivate changes it.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

/**
 * Holds WebView state used to detect mutations between screenshots.
 */
public class WebViewSnapshot {
    private final int contentHeight;
    private final Bitmap drawingCache;
    private final int drawableState[];
    private final int persistentDrawingCache;
    private final long drawingTime;
    private final long uniqueDrawingId;
    private final int scrollX;
    private final int scrollY;
    private final float scale;

    private boolean active = true;
    private final int layerType;
    private final Runnable layerRestorer;

    public WebViewSnapshot(final WebView webView) {
        // Lets the WebView bring its scroll offsets up to date before they are read below.
        webView.computeScroll();

        this.scale = webView.getScale();
        this.scrollX = webView.getScrollX();
        this.scrollY = webView.getScrollY();
        this.drawableState = webView.getDrawableState();
        this.drawingCache = webView.getDrawingCache();
        this.persistentDrawingCache = webView.getPersistentDrawingCache();
        this.drawingTime = webView.getDrawingTime();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.uniqueDrawingId = webView.getUniqueDrawingId();
        } else {
            // Below API 29 every snapshot holds 0 here, so the drawing id never makes two
            // snapshots differ.
            this.uniqueDrawingId = 0L;
        }

        this.contentHeight = webView.getContentHeight();

        // Switch to a hardware layer until restoreLayer() is called
        this.layerType = webView.getLayerType();
        // The old layer type is read first, and the runnable restores that value; each
        // restoreLayer call sets the same type again.
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        this.layerRestorer = new Runnable() {
            @Override
            public void run() {
                webView.setLayerType(layerType, null);
            }
        };
    }

    public void restoreLayer() {
        layerRestorer.run();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof WebViewSnapshot) {
            final WebViewSnapshot other = (WebViewSnapshot) object;
            final boolean eqPositions = (scale == other.scale &&
                    scrollX == other.scrollX &&
                    scrollY == other.scrollY);
            // Arrays of different length are unequal without the loop, and arrays of equal length
            // must match at every index.
            boolean eqDrawableStates = (drawableState.length == other.drawableState.length);

            if (eqDrawableStates) {
                for (int i = 0; i < drawableState.length; i++) {
                    eqDrawableStates = eqDrawableStates && (drawableState[i] == other.drawableState[i]);
                }
            }

            // Two null caches count as equal and a single null as different; otherwise both the
            // generation id and the pixels, via sameAs, must match.
            final boolean eqDrawingCaches =
                    (drawingCache == null || other.drawingCache == null)
                            ? (drawingCache == null && other.drawingCache == null)
                            : (drawingCache.getGenerationId() == other.drawingCache.getGenerationId()
                            && drawingCache.sameAs(other.drawingCache));

            final boolean eqPersistentDrawingCaches = persistentDrawingCache == other.persistentDrawingCache;
            // Exact equality is required, so a snapshot taken after a later drawing pass compares
            // unequal.
            final boolean eqDrawingTimes = drawingTime == other.drawingTime;
            final boolean eqUniqueDrawingIds = uniqueDrawingId == other.uniqueDrawingId;
            final boolean eqContentHeights = contentHeight == other.contentHeight;

            return eqPositions && eqDrawableStates &&
                    eqPersistentDrawingCaches && eqDrawingTimes && eqUniqueDrawingIds && eqContentHeights &&
                    eqDrawingCaches;
        }

        return false;
    }

    /**
     * Returns whether current instance is at the same position with the given instance
     */
    public boolean matchesPosition(WebViewSnapshot other) {
        // For example, equal scale with scrollY 0 against 120 returns false; drawing state is not
        // compared here.
        return scale == other.scale &&
                scrollX == other.scrollX &&
                scrollY == other.scrollY;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Clears active state of the object once a last check ended up with proof of
     * mutations.
     */
    public void deactivate() {
        active = false;
    }
}

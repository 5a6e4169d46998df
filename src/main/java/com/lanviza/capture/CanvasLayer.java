package com.lanviza.capture;

import android.graphics.Canvas;

/**
 * One layer of a capture drawn onto a canvas; inner, which may be null, is the layer below.
 */
public interface CanvasLayer {
    /**
     * The bottom layer gets null for inner, so check before drawing it.
     */
    void draw(Canvas canvas, CanvasLayer inner);
}

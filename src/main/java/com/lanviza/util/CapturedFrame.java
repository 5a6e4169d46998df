package com.lanviza.util;

import android.graphics.Bitmap;

/**
 * One captured screen image with its view tree (which may be null).
 */
public class CapturedFrame {
    private final Bitmap bitmap;
    private final CaptureMetadata metadata;

    public CapturedFrame(Bitmap bitmap, CaptureMetadata metadata) {
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    /**
     * The same bitmap instance that was passed in, not a copy.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

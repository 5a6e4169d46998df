package com.lanviza.capture;

/**
 * A raw GL pixel frame (RGBA bytes, bottom row first) that ScreenshotTask turns into the upload
 * bitmap; pixels is replaced by the converted ARGB pixels.
 */
public class CaptureFailure {
    public int[] pixels;
    private int width;
    private int height;

    /**
     * After conversion this returns the ARGB pixels, not the raw GL bytes.
     */
    public int[] getRawPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

/*
 * Public, mutable switches for the screenshot pipeline; every one starts false.
 */
package com.lanviza.capture;

/**
 * Switches for the screenshot pipeline.
 */
public class CaptureOptions {
    public boolean legacyEnabled;
    public boolean logEnabled;
    public boolean debugEnabled;
    public boolean verbose;
    public boolean includeSelectors;
    public boolean includeMask;
    public boolean pixelCopyEnabled;
    public boolean fixAppBarLayout;
    public boolean maskAllEditTexts;
    public boolean invalidateBackgrounds;
    public boolean invalidateNativeScriptViews;

    /**
     * The options for one capture.
     */
    public CaptureOptions createLayer() {
        // Returns this same object, not a copy, so edits made through one capture's options apply
        // to all of them.
        return this;
    }
}

package com.lanviza.capture;

/**
 * In ScreenshotScheduler the value is fixed when its counter is made.
 */
public interface IntervalSource {
    /**
     * The current screenshot interval in ms.
     */
    long getInterval();
}

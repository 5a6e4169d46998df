package com.lanviza.capture;

/**
 * Screenshot listener that ignores every event.
 */
public class NoOpValueListener implements ScreenshotScheduler.ScreenshotListener {
    @Override
    public void onReady() {
    }

    @Override
    public void onDelay(int i) {
    }

    @Override
    public void onElapsed(long value) {
    }
}

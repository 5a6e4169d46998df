/*
 * Implements each ScreenshotScheduler.ScreenshotListener callback as an empty method, ignoring
 * network loss, sent frames and slow captures.
 */
package com.lanviza.capture;

public class NoOpValueListener implements ScreenshotScheduler.ScreenshotListener {
    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onFrameSent(int bytes) {
    }

    @Override
    public void onCaptureTooSlow(long elapsedMs) {
    }
}

/*
 * Implements each ScreenshotTask.TaskListener callback as an empty method, for callers that need
 * no notice of a task's progress or outcome.
 */
package com.lanviza.capture;

public class NoOpCallbacks implements ScreenshotTask.TaskListener {
    @Override
    public void onLayoutFailed() {
    }

    @Override
    public void onNoBitmap() {
    }

    @Override
    public void onUnchanged() {
    }

    @Override
    public void onBlank() {
    }

    @Override
    public void onRetry(ScreenshotSender request) {
    }

    @Override
    public void onDone() {
    }
}

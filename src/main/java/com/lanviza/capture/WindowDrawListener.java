/*
 * Waits for the root view's first draw, then schedules CopyTask after DRAW_DELAY_MS and posts its
 * own removal; TimeoutTask acts after TIMEOUT_MS if no draw came.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;

class WindowDrawListener extends ScreenCapturer.DrawListener {
	final ScreenCapturer.DrawListener self = this;
	boolean pending = true;
	private Runnable timeoutTask = new TimeoutTask(this);
	private Runnable delayedDrawTask = new CopyTask(this);
	private Runnable cleanupTask = new RemoveListenerTask(this);

	final View view;
	final Window window;
	final Bitmap bitmap;
	final ViewTrackerList trackers;
	final long startTime;
	final ScreenCapturer capturer;

	WindowDrawListener(ScreenCapturer capturer, View view, Window window,
					   Bitmap bitmap,ViewTrackerList trackers,long startTime) {
		this.capturer = capturer;
		this.view = view;
		this.window = window;
		this.bitmap = bitmap;
		this.trackers = trackers;
		this.startTime = startTime;
	}

	@Override
	public void scheduleTimeout() {
        view.postDelayed(timeoutTask,ScreenCapturer.TIMEOUT_MS);
	}

	public void onDraw() {
        synchronized (self) {
			// pending is guarded by the self lock shared with TimeoutTask, so only the first of
			// draw or timeout acts and the root view counts once.
			if (pending) {
                pending = false;
                view.postDelayed(delayedDrawTask,ScreenCapturer.DRAW_DELAY_MS);
                view.post(cleanupTask);
			}
		}
	}
}

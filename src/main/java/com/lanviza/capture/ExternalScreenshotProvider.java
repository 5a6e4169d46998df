/*
 * Delegates a capture to an external task: onViewsFound records the start time and mode, marks the
 * mode as external and runs the task, passing the views to the fallback listener if that throws.
 * onBitmapReady then delivers the result, so onViewsFound must have set the mode first.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.events.CaptureMode;

public class ExternalScreenshotProvider implements ViewsListener {
	private final Runnable startTask;
	private final ViewsListener fallback;
	private final CaptureCallback listener;
	private long startTime = 0;
	private CaptureMode mode;

	public ExternalScreenshotProvider(Runnable startTask, ViewsListener fallback, CaptureCallback listener) {
		this.startTask = startTask;
		this.fallback = fallback;
		this.listener = listener;
	}

	@Override
	public void onViewsFound(View[] activityViews, CaptureMode state) {
		try {
			this.startTime = System.currentTimeMillis();
			this.mode = state;
			state.setMethod(CaptureMode.CaptureKind.EXTERNAL);
			startTask.run();
		} catch (Throwable e) {
			Log.e(Config.LOG_TAG, "Error during taking screenshots by external provider.", e);
			fallback.onViewsFound(activityViews, state);
		}
	}

	public void onBitmapReady(Bitmap screenshot) {
		this.mode.recordCaptureTime();

		// Elapsed time counts from the latest onViewsFound call; for example, a start at 1000 ms
		// and a bitmap at 1250 ms reports 250.
		this.listener.onScreenshotSimple(screenshot, System.currentTimeMillis() - this.startTime);
	}
}

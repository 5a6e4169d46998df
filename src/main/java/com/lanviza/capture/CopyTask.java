/*
 * Posted by WindowDrawListener after the root view's first draw, it starts the pixel copy for that
 * root view: a lone SurfaceView more than MIN_VISIBLE_RATIO visible is copied by itself, otherwise
 * the whole window. When no copy can start, it counts one finished outcome instead, as the copy
 * listener would.
 */
package com.lanviza.capture;

import android.util.Log;
import android.view.SurfaceView;

import com.lanviza.Config;
import com.lanviza.util.ViewUtils;

import java.util.List;

class CopyTask implements Runnable {
	final WindowDrawListener listener;

	CopyTask(WindowDrawListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.window.peekDecorView() != null) {
			try {
				// a single mostly visible surface is copied directly
				List<SurfaceView> surfaces = ViewUtils.findViewsByClass(listener.view, SurfaceView.class);
				if (surfaces.size() == 1) {
					float visibleRatio = ViewUtils.getVisibleRatio(surfaces.get(0));
					if (visibleRatio > ScreenCapturer.MIN_VISIBLE_RATIO) {
						listener.capturer.requestSurfaceCopy(surfaces.get(0), listener.view, listener.bitmap, listener.trackers, listener.startTime);
						return;
					}
				}
                listener.capturer.requestWindowCopy(listener.window, listener.view, listener.bitmap, listener.trackers, listener.startTime);
			} catch (IllegalArgumentException e) {
				// A rejected request counts as this view's outcome; with 2 root views, only the
				// second outcome (count 2) cancels.
				if (listener.capturer.finishedCount.incrementAndGet() >= listener.capturer.views.size()) {
					Log.d(Config.TAG, "Illegal pixel copy request", e);
					listener.capturer.callback.cancel();
				}
			}

		} else {
            if (listener.capturer.finishedCount.incrementAndGet() >= listener.capturer.views.size()) {
				Log.d(Config.TAG, "Window is not ready for pixel copy");
				listener.capturer.callback.cancel();
			}
		}
	}
}

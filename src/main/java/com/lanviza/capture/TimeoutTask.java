package com.lanviza.capture;

import android.util.Log;

import com.lanviza.Config;

/**
 * Fails the capture when no draw cleared pending within the timeout.
 */
class TimeoutTask implements Runnable {
	final WindowDrawListener listener;

	TimeoutTask(WindowDrawListener listener) {
		this.listener = listener;
	}

	@Override
    public void run() {
		synchronized (listener.self) {
			if (listener.pending) {
				listener.pending = false;
				// The draw listener is removed here too, as onDraw will no longer do it.
				listener.view.post(new RemoveListenerTask(listener));
				// The timeout counts as this view's single outcome, so the total still reaches
				// views.size().
				if (listener.capturer.finishedCount.incrementAndGet() >= listener.capturer.views.size()) {
					Log.d(Config.TAG, "Pixel copy timeout");
					listener.capturer.callback.cancel();
				}
			}
		}
	}
}

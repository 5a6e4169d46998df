/*
 * Removes a WindowDrawListener from its root view's ViewTreeObserver, posted because a draw
 * listener cannot be removed inside onDraw.
 */
package com.lanviza.capture;

import android.annotation.SuppressLint;

class RemoveListenerTask implements Runnable {
	final WindowDrawListener listener;

	RemoveListenerTask(WindowDrawListener listener) {
		this.listener = listener;
	}

	@Override
	@SuppressLint("NewApi")
    public void run() {
		listener.view.getViewTreeObserver().removeOnDrawListener(listener.self);
	}
}

/*
 * Callback that hands over the views found for a capture together with that capture's CaptureMode.
 */
package com.lanviza.capture;

import android.view.View;

import com.lanviza.events.CaptureMode;

public interface ViewsListener {
	void onViewsFound(View[] views, CaptureMode metrics);
}

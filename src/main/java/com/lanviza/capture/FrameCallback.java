/*
 * Callback that receives each captured frame through onFrame.
 */
package com.lanviza.capture;

import com.lanviza.util.CapturedFrame;

public interface FrameCallback {
	void onFrame(CapturedFrame frame);
}

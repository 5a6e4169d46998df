package com.lanviza.capture;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.lanviza.Config;
import com.lanviza.events.LogEvent.LogLevel;
import com.lanviza.util.BitmapMasker;
import com.lanviza.util.DotResources;
import com.lanviza.util.ViewMask;
import com.lanviza.util.ViewUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies every root view's window into its own bitmap, blacks out hidden views, and draws the
 * copies onto the canvas. finishedCount counts outcomes across all root views; whichever outcome
 * brings it to views.size() reports the result, so every path must increment it exactly once per
 * view.
 */
public class ScreenCapturer {
	private final Canvas canvas;
	final List<View> views;
	private final List<ViewMask> masks;
	private final HiddenViewRegistry hiddenViews;
	final CaptureSession callback;

	AtomicInteger finishedCount = new AtomicInteger(0);
	/**
	 * The copies that succeeded with stable hidden views, by root view.
	 */
	private final Map<View, Bitmap> copies = new ConcurrentHashMap<>();

	public ScreenCapturer(Canvas canvas, List<View> views, List<ViewMask> masks, HiddenViewRegistry hiddenViews, CaptureSession callback) {
		this.canvas = canvas;
		this.views = views;
		this.masks = masks;
		this.hiddenViews = hiddenViews;
		this.callback = callback;
	}

	/**
	 * Each return path below increments finishedCount, so the last root view to finish reports to
	 * the callback.
	 */
	private void captureWindow(final Canvas canvas, final HiddenViewRegistry registry, final View rootView) {
		final Window window = DotResources.getWindow(rootView);

		if (window == null || window.peekDecorView() == null) {
			if (finishedCount.incrementAndGet() >= views.size()) {
				Log.d(Config.TAG, "Window is not ready for pixel copy");
				callback.cancel();
			}
			return;
		}

		final ViewTrackerList trackers = new ViewTrackerList();
		// Hidden ids missing from this root view are skipped.
		for (int id : registry.getHiddenIds()) {
			View view = rootView.findViewById(id);
			if (view != null) {
				trackers.add(new ViewStabilityTracker(view));
				view.invalidate();
			}
		}

		final long startTime = System.currentTimeMillis();
		// The bitmap matches the root view's size, so the copy is drawn at its position without scaling.
		final Bitmap windowBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

		// PixelCopy with a Window needs API 26; below that, this root view counts as finished and
		// failed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final DrawListener listener = createDrawListener(window, rootView, windowBitmap, trackers, startTime);

			// make sure onDraw is called at least once
			rootView.invalidate();
			rootView.getViewTreeObserver().addOnDrawListener(listener);
			// The timeout fails the capture if no draw happens within 1000 ms.
			listener.scheduleTimeout();
		} else {
			if (finishedCount.incrementAndGet() >= views.size()) {
				Log.d(Config.TAG, "Api level error for pixel copy");
				callback.cancel();
			}
		}
	}

	@SuppressLint("NewApi")
    private DrawListener createDrawListener(Window window, View rootView, Bitmap windowBitmap, ViewTrackerList trackers, long startTime) {
        return new WindowDrawListener(this, rootView, window, windowBitmap, trackers, startTime);
	}

	@SuppressLint("NewApi")
    synchronized void requestWindowCopy(Window window, View rootView, Bitmap bitmap, ViewTrackerList trackers, long startTime) {
        PixelCopy.request(window, bitmap,
				createCopyListener(rootView, bitmap, trackers, startTime, CopySource.WINDOW),
				new Handler(Looper.getMainLooper()));
	}

	@SuppressLint("NewApi")
    synchronized void requestSurfaceCopy(SurfaceView surface, View rootView, Bitmap bitmap, ViewTrackerList trackers, long startTime) {
        PixelCopy.request(surface, bitmap,
				createCopyListener(rootView, bitmap, trackers, startTime, CopySource.SURFACE),
				new Handler(Looper.getMainLooper()));
	}

	private void blackoutHidden(Bitmap windowBitmap, ViewTrackerList trackers, View rootView) {
		synchronized (windowBitmap) {
			Iterator<ViewStabilityTracker> iterator = trackers.iterator();
			// The trackers hold screen bounds; the copy starts at the root view's position.
			Rect origin = ViewUtils.getBounds(rootView);

			while (iterator.hasNext()) {
				Rect rect = new Rect(iterator.next().bounds);
				rect.offset(-origin.left, -origin.top);
				BitmapMasker.blackout(windowBitmap, rect);
			}
		}
	}

	@SuppressLint("NewApi")
    private PixelCopy.OnPixelCopyFinishedListener createCopyListener(View rootView, Bitmap bitmap, ViewTrackerList trackers, long startTime, CopySource type) {
		return new PixelCopy.OnPixelCopyFinishedListener() {
			public void onPixelCopyFinished(int result) {
				long endTime = System.currentTimeMillis();
				// handle exceptions, take action, count finished copies
				try {
					// Hidden areas are blacked out only if every tracker is still stable.
					// Otherwise their recorded bounds could miss the view's current position.
					boolean stable = trackers.allStable();
					if (stable) {
						blackoutHidden(bitmap, trackers, rootView);
					}
					if (result == PixelCopy.SUCCESS && stable) {
						copies.put(rootView, bitmap);
					}

					// The last copy to finish reports: the frame is kept only if every root view's
					// copy succeeded and stayed stable.
					if (finishedCount.incrementAndGet() >= views.size()) {

						if (result != PixelCopy.SUCCESS) {
							Log.d(Config.TAG, "PixelCopy Result Error " + (endTime-startTime));
							callback.log(LogLevel.I, "PixelCopy result error " + result + ", time: " + (endTime-startTime));
							callback.cancel();
						} else if (copies.size() == views.size()) {
							String description = "window";
							if (type == CopySource.SURFACE) {
								description = "window with surface(s)";
							}

							callback.log(LogLevel.I, "Took a screenshot with " + views.size() + " " + description + ", " + trackers.size() + " hidden views, time: " + (endTime-startTime));
							// Each copy is drawn at its root view's position, in the order of views,
							// so later windows lie on top.
							for (View view : views) {
								Rect at = ViewUtils.getBounds(view);
								canvas.drawBitmap(copies.get(view), at.left, at.top, null);
							}
							callback.finish();
						} else {

							callback.log(LogLevel.I, "Skipping invalid screenshot, time: " + (endTime-startTime));

							callback.cancel();
						}
					}
				} catch (Throwable ex) {
					// An exception still counts this view as finished, so the callback is never
					// left waiting.
					if (finishedCount.incrementAndGet() >= views.size()) {
						Log.d(Config.TAG, "Draw error during pixel copy " + (endTime-startTime), ex);
						callback.cancel();
					}
				}
			}
		};
	}

	public void captureAll() {
		for(View view : views) {
			captureWindow(canvas, hiddenViews, view);
			masks.addAll(ViewUtils.findAds(view));
		}
	}

	private enum CopySource {
		WINDOW, SURFACE;
	}

	@SuppressLint("NewApi")
    abstract static class DrawListener implements ViewTreeObserver.OnDrawListener {
		public abstract void scheduleTimeout();
	}

	static final float MIN_VISIBLE_RATIO = 0.8F;
	static final long TIMEOUT_MS = 1000L;
	static final long DRAW_DELAY_MS = 64L;
}

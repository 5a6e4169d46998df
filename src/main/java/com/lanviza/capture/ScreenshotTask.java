/*
 * Turns one prepared frame into a screenshot upload. The caller sets the listener, uploader and
 * optional encryptor, then calls prepare with the frame's inputs and metrics before run, because
 * run and capture use the listener and timer throughout. run builds a bitmap from raw pixels when
 * they are given, skips a frame that matches the previous one, and then capture scales and
 * JPEG-compresses it, advances the sequence, queues view-tree and text events and sends the image
 * through ScreenshotSender. The outcome goes to TaskListener, either directly or later from
 * UploadCallback once the network replies.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.events.CaptureMode;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.BitmapMasker;
import com.lanviza.util.ByteEncoder;
import com.lanviza.util.CaptureMetadata;
import com.lanviza.util.DiffChecker;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewMask;
import com.lanviza.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotTask implements Runnable {

	/**
	 * Read by addAdExtras to attach a destination URL for the first ad's WebView; the weak keys
	 * let a WebView be garbage-collected while it is still listed here.
	 */
	private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);
	/**
	 * Shared across frames and reset at the start of each capture, so every JPEG holds only the
	 * current frame's bytes.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final String sessionToken;
	private final DataProvider sequence;
	private final IntervalSource intervalSource;

	private final EventQueue eventQueue;
	private final Settings imageSettings;
	private EndpointClient uploader;
	private ByteEncoder encryptor;
	private CaptureMode timer;

	private TaskListener listener;
	private ScreenshotScheduler.ScreenshotListener progressTracker;
	private String screenName;
	private Bitmap bitmap;
	private CaptureFailure viewNode;
	private CaptureMetadata nodeTree;
	private Set<String> textOnScreen;
	private List<ViewMask> adInfos;
	/**
	 * Sent unchanged as the lastScreenshotTime parameter of the upload.
	 */
	private long lastScreenshotTime;
	/**
	 * Stays null until the first frame gets past the change check, so the first frame is always
	 * treated as changed.
	 */
	private DiffChecker diffChecker;

	public ScreenshotTask(String token, EventQueue eventQueue, Settings imageSettings, DataProvider sequence, IntervalSource intervalSource) {
		this.sessionToken = token;
		this.eventQueue = eventQueue;
		this.imageSettings = imageSettings;
		this.sequence = sequence;
		this.intervalSource = intervalSource;
	}

	private void capture(String screen, Bitmap bitmap, CaptureMetadata nodeTree, Set<String> textOnScreen) {
		// A blank frame drops its references so the bitmap can be freed and ends with onBlank
		// before the sequence is advanced, so it uses no sequence number.
		if (BitmapMasker.isBlank(bitmap)) {
			Log.d(Config.TAG, StringTable.NULL_BITMAP_MESSAGE);
			this.bitmap = null;
			this.nodeTree = null;
			this.textOnScreen = null;
			listener.onBlank();
			return;
		}

		try {

			final long timestamp = System.currentTimeMillis();
			buffer.reset();

			float scale = imageSettings.getScreenshotScale();
			// Example: at scale 0.5 a 1080x1920 bitmap becomes 540x960; the cast truncates, so a
			// very small scale can give 0 and throw, ending up in onDone.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);

			timer.recordResizeTime();
			int quality = imageSettings.getJpegQuality();
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
			timer.recordCompressTime();
			timer.recordRotationTime();
			// The sequence is advanced once, before any event or parameter reads it, so the
			// view-tree event, the text event and the upload all carry the same seq value.
			sequence.nextSequence();

			// View-tree and text events go out only when no encryptor is set; with encryption,
			// only the image is sent.
			if (this.encryptor == null && nodeTree != null) {
				HashMap<String, Object> viewData = new HashMap<String, Object>(2);
				viewData.put("seq", sequence.getSequence());
				viewData.put("viewNode", nodeTree);

				BackgroundEvent viewEvent = new BackgroundEvent(23, viewData);
				eventQueue.addEvent(viewEvent);
			}

			//dispatch list of text on screen that was captured with the nodeTree
			//if available
			if (this.encryptor == null && textOnScreen != null && textOnScreen.size() > 0) {
				HashMap<String, Object> textData = new HashMap<String, Object>(2);
				textData.put("seq", sequence.getSequence());
				textData.put("textOnScreen", new ArrayList<String>(textOnScreen));

				BackgroundEvent textEvent = new BackgroundEvent(28, textData);
				eventQueue.addEvent(textEvent);
			}

			HashMap<String, String> params = new HashMap<String, String>(8);
			params.put("sessionToken", sessionToken);
			params.put("seq", String.valueOf(sequence.getSequence()));
			params.put("timestamp", String.valueOf(timestamp));
			params.put(StringTable.SCREEN_NAME_KEY, screen);
			params.put("type", String.valueOf(0));
			params.put("lastScreenshotTime", String.valueOf(this.lastScreenshotTime));
			params.put("interval", String.valueOf(intervalSource.getInterval()));
			// Ad extras are added only when the masker found at least one ad; otherwise the
			// request has no extra parameter.
			if (adInfos != null && adInfos.size() > 0) {
				addAdExtras(adInfos, params);
			}

			byte[] data = buffer.toByteArray();

			// The callback and the request refer to each other, so a failed upload can hand this
			// same request to onRetry for resend.
			UploadCallback callback = new UploadCallback(data.length, timer);
			ScreenshotSender request = new ScreenshotSender(uploader, params, data, encryptor, timer, callback);
			callback.setRequest(request);
			request.send();
		} catch (GeneralSecurityException e) {
			Log.e(Config.TAG, StringTable.ENCRYPTION_ERROR_MESSAGE, e);
			listener.onRetry(null);
		} catch (Throwable t) {
			Log.e(Config.TAG, StringTable.SCREENSHOT_ERROR_MESSAGE, t);
			listener.onDone();
		}
	}

	/**
	 * Describes only the first ad as URL-encoded JSON in the extra parameter, for example
	 * {"ads":[{"network":...,"rect":[0,100,320,150]}]} for an ad at left 0, top 100, right 320 and
	 * bottom 150. destinationUrl is included only when a URL is known for its WebView.
	 */
	private void addAdExtras(List<ViewMask> adInfos, Map<String, String> params) throws JSONException {
		String url = null;

		// Only the first WebView inside the first ad's view is looked up.
		List<WebView> webViews = ViewUtils.findViewsByClass(adInfos.get(0).getView(), WebView.class);
		if (webViews != null && webViews.size() > 0) {
			WebView wv = webViews.get(0);
			if (webViewUrls.containsKey(wv)) {
				url = webViewUrls.get(wv);
			}
		}

		JSONObject extras = new JSONObject();
		JSONArray ads = new JSONArray();

		JSONObject ad = new JSONObject();
		ad.put("network", adInfos.get(0).getNetwork());

		JSONArray rect = new JSONArray();
		rect.put(adInfos.get(0).getRect().left);
		rect.put(adInfos.get(0).getRect().top);
		rect.put(adInfos.get(0).getRect().right);
		rect.put(adInfos.get(0).getRect().bottom);
		ad.put("rect", rect);

		if (url != null) {
			ad.put("destinationUrl", url);
		}

		ads.put(ad);
		extras.put("ads", ads);
		// Uri.encode percent-encodes the JSON so that its quotes and braces survive as a parameter
		// value.
		params.put("extra", Uri.encode(extras.toString()));
	}

	public void setEncryptor(ByteEncoder encryptor) {
		this.encryptor = encryptor;
	}

	public void setUploader(EndpointClient deliveryMethod) {
		this.uploader = deliveryMethod;
	}

	/**
	 * Both listeners must be set before run, since run reports to the first and UploadCallback
	 * reports to both.
	 */
	public void setListener(TaskListener _listener, ScreenshotScheduler.ScreenshotListener progressTracker) {
		listener = _listener;
		this.progressTracker = progressTracker;
	}

	/**
	 * Stores the inputs for the next run; metrics becomes the timer that run, capture and
	 * UploadCallback record into.
	 */
	public void prepare(String screenName, Bitmap bitmap, CaptureFailure viewNode, CaptureMetadata nodeTree, Set<String> textOnScreen, List<ViewMask> adInfos, long lastScreenshotTime, CaptureMode metrics) {
		this.screenName = screenName;
		this.bitmap = bitmap;
		this.viewNode = viewNode;
		this.nodeTree = nodeTree;
		this.textOnScreen = textOnScreen;
		this.adInfos = adInfos;
		this.lastScreenshotTime = lastScreenshotTime;
		this.timer = metrics;
	}

	/**
	 * Clears only the per-frame inputs; diffChecker, timer and lastScreenshotTime are kept, so
	 * change detection still compares the next frame with the last one accepted.
	 */
	public void reset() {
		screenName = null;
		bitmap = null;
		viewNode = null;
		adInfos = null;
		nodeTree = null;
		textOnScreen = null;
	}

	/**
	 * Synchronized, so a single task instance never processes two frames at once.
	 */
	@Override
	synchronized public void run() {
		// Raw pixels take precedence over any bitmap passed to prepare. Their converted form
		// replaces the stored bitmap, or the frame ends with onLayoutFailed if conversion returns
		// null.
		if (this.viewNode != null) {
			int[] converted = BitmapMasker.convertPixels(viewNode.getRawPixels(), viewNode.getWidth(), viewNode.getHeight());
			if (converted == null) {
				listener.onLayoutFailed();
				return;
			}

			this.viewNode.pixels = converted;
			this.bitmap = Bitmap.createBitmap(this.viewNode.pixels, this.viewNode.getWidth(), this.viewNode.getHeight(), Bitmap.Config.ARGB_8888);
		}

		Bitmap bitmap;
		if ((bitmap = this.bitmap) == null) {
			listener.onNoBitmap();
			return;
		}

		// An unchanged frame drops its references and keeps the old diffChecker, so later frames
		// are still compared with the last frame accepted.
		if (this.diffChecker != null && !this.diffChecker.hasChanged(bitmap)) {
			this.bitmap = null;
			this.nodeTree = null;
			this.textOnScreen = null;
			listener.onUnchanged();
			return;
		}

		timer.recordHashTime();
		// The new baseline is set before capture runs, so a frame that later turns out blank or
		// fails to upload still counts as the previous frame for the next comparison.
		this.diffChecker = new DiffChecker(bitmap);
		String screenName = this.screenName;

		// A frame prepared without a screen name is uploaded under "NONE".
		if (screenName == null) {
			screenName = "NONE";
		}

		this.screenName = screenName;
		capture(this.screenName, bitmap, this.nodeTree, this.textOnScreen);
	}

	/**
	 * Reports the network result of one upload. It holds the JPEG size for progress reporting and
	 * the frame's timer.
	 */
	private class UploadCallback extends ResponseHandler {
		private final int dataLength;
		private final CaptureMode timer;
		private ScreenshotSender request;

		private UploadCallback(int dataLength, CaptureMode timer) {
			this.dataLength = dataLength;
			this.timer = timer;
		}

		public void setRequest(ScreenshotSender request) {
			this.request = request;
		}

		/**
		 * Signals the lost connection to the progress tracker and passes the request to onRetry,
		 * which can call resend without compressing or encrypting again.
		 */
		@Override
		public void onFailure(Throwable t, String status) {
			super.onFailure(t, status);
			Log.d(Config.TAG, "Failed to send screenshot # " + sequence.getSequence() + ", Message: " + t.getMessage());
			progressTracker.onNetworkLost();
			listener.onRetry(request);
		}

		/**
		 * Records the network time and then queues the timer itself as an event, so the frame's
		 * timings are sent only after a successful upload, before the size is reported and the
		 * frame finishes.
		 */
		@Override
		public void onSuccess(String body) {
			super.onSuccess(body);
			timer.recordNetworkTime();
			eventQueue.addEvent(timer);
			progressTracker.onFrameSent(dataLength);
			listener.onDone();
		}
	}


	/**
	 * Outcomes a frame can end with: a failed pixel conversion, no bitmap, no change, a blank
	 * image, a retry (with or without a request to resend) or done.
	 */
	public interface TaskListener {
		void onLayoutFailed();

		void onNoBitmap();

		void onUnchanged();

		void onBlank();

		void onRetry(ScreenshotSender request);

		void onDone();
	}

}

/*
 * Android activity that shows the feedback form, verifies what the user typed, uploads it and
 * reports the outcome. Its inputs come from a map in BundleStore, found by an id in the intent
 * extras. onCreate copies that map, works out the session token from the map and from preferences,
 * and builds a FeedbackFormView with this activity as its listener. Sending runs from
 * submitFeedback to an uploader call carrying a FeedbackSendTask; a failed send is put in
 * PendingFeedbackStore. Each way out writes the outcome into the shared FeedbackStateHolder before
 * finishing. The screenshot and video choices first save the form drafts to preferences, and
 * onCreate loads them again.
 */
package com.lanviza.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.Config;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.f.p.c.FeedbackListener;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.localization.Translations;
import com.lanviza.localization.TranslationsProvider;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.storage.feedback.PendingFeedbackStore;
import com.lanviza.ui.feedback.form.FeedbackFormView;
import com.lanviza.util.BitmapMasker;
import com.lanviza.util.BundleStore;
import com.lanviza.util.DialogFactory;
import com.lanviza.util.Diagnostics;
import com.lanviza.util.Preferences;
import com.lanviza.util.StringTable;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProvideFeedbackActivity extends Activity implements FeedbackListener {

	private static final String THANK_YOU_TEXT = "Thank you for your feedback";

	private static final String RECORDING_TITLE = "Session recording";

	private static final String RECORDING_MESSAGE = "By clicking \"start now\" you will start the recording of your usage for quality assurance purposes. If you do not wish to record, please click cancel.";

	private static final String START_NOW_LABEL = "Start Now";

	private static final String CANCEL_LABEL = "Cancel";

	/**
	 * Taken from feedbackOptions in onCreate; it is told about sent, failed and cancelled
	 * feedback.
	 */
	private FeedbackOptions.Callback feedbackCallback;

	/**
	 * Optional verifier from the bundle; when null, submitFeedback checks with a
	 * DefaultFeedbackVerifier instead.
	 */
	private FeedbackVerifier feedbackVerifier;

	/**
	 * Holder object supplied through the bundle; every exit path sets its state (CANCELED, SENT or
	 * a REQUESTING_ value) before the activity finishes.
	 */
	private FeedbackStateHolder stateHolder;

	/**
	 * Chooses between the session-token upload and the anonymous upload; onCreate sets it from the
	 * bundle flag ORed with hasSavedSessionToken.
	 */
	private boolean useSessionToken = false;

	private String sessionToken;

	private String token;

	/**
	 * Taken from the bundle as a Float; it is stored in FeedbackContent and sent as the
	 * "timestamp" header.
	 */
	private float timestamp;

	private float utcTimestamp;

	private String userId;

	private JSONObject sessionAttributes;

	private FeedbackFormView feedbackView;

	private Bitmap screenshot;

	/**
	 * Derived in onCreate from the screenshot's shape; onScreenshotClicked uses it to lock the
	 * editor's orientation.
	 */
	private boolean portrait = true;

	/**
	 * Rebuilt on each submit and handed to the sent or failed callbacks of the upload task.
	 */
	private FeedbackContent feedbackContent;

	private EndpointClient uploader;

	private Translations strings;

	/**
	 * Non-null only between submitFeedback showing it and the first completion of the upload;
	 * onSendFinished uses that to show the thank-you dialog just once.
	 */
	private ProgressDialog progressDialog;

	private String screenName = "";

	/**
	 * Copy of the bundle, kept because the BundleStore entry is released in onCreate while
	 * submitFeedback still reads header values from it.
	 */
	private Map<String, Object> bundleInfo;

	private String apiKey;

	private FeedbackOptions feedbackOptions;

	private Boolean videoEnabled = false;

	/**
	 * Window flags captured by enterFullscreen so that onDestroy can put them back.
	 */
	private int savedWindowFlags = 0;

	/**
	 * Static, so it is shared by all instances: true between onResume and onPause.
	 */
	public static boolean activityResumed = false;

	/**
	 * Concrete upload callback that holds the activity only through a WeakReference, so a pending
	 * callback does not keep the Context reachable.
	 */
	class FeedbackSendTask extends FeedbackUploadCallback {

		final WeakReference<Context> context;

		private final FeedbackUploadListener listener;

		public FeedbackSendTask(Context context, HashMap<String, String> headers, byte[] screenshotBytes,
				FeedbackUploadListener listener) {
			super(headers, screenshotBytes);
			this.context = new WeakReference<Context>(context);
			this.listener = listener;
		}

		@Override
		public void retrySend() {
			// onSendFinished has already tried to store a failed send, so this resends only when
			// PendingFeedbackStore.save gave no entry; with a stored entry the user gets a toast
			// instead.
			if (isUnsaved()) {
				listener.resend(this);
				return;
			}

			// The feedback was stored for later, let the user know
			try {
				// context.get() can return null once the Context is collected; that, like any
				// other error here, is caught and ignored.
				final Handler handler = new Handler(context.get().getMainLooper());
				// Posts the toast to the Context's main looper rather than showing it on the
				// thread running this callback.
				handler.post(new ToastRunnable(this));
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * ResponseHandler that ties one upload to the window's progress indicator, the progress and
	 * thank-you dialogs, and PendingFeedbackStore. It keeps the headers and screenshot bytes so a
	 * failed send can be stored.
	 */
	abstract class FeedbackUploadCallback extends ResponseHandler {

		private final HashMap<String, String> headers;

		private final byte[] screenshotBytes;

		/**
		 * True from onStart until onSendFinished.
		 */
		private boolean sending = false;

		/**
		 * Store entry for this feedback: null until a failure is saved, and deleted again after a
		 * later success.
		 */
		private PendingFeedbackStore.Entry uploadHandle;

		FeedbackUploadCallback(HashMap<String, String> headers, byte[] screenshotBytes) {
			this.headers = headers;
			this.screenshotBytes = screenshotBytes;
		}

		/**
		 * Common ending for success and failure. It turns off the progress indicator, stores a
		 * failed send, shows the thank-you once, then retries or cleans up.
		 */
		private void onSendFinished(boolean success) {
			getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

			// Saves at most once per task; later failures reuse the same entry instead of adding
			// duplicates.
			if (!success && null == uploadHandle) {
				uploadHandle = PendingFeedbackStore.save(headers, screenshotBytes, apiKey);
			}

			// Only the first completion finds the dialog, because it is nulled here; completions
			// of retries skip the thank-you and the timed close.
			if (progressDialog != null) {
				DialogFactory.dismissQuietly(progressDialog);
				progressDialog = null;

				AlertDialog.Builder alertBuilder = DialogFactory.createAlertDialog(ProvideFeedbackActivity.this);

				// Uses the preference string when one is set, otherwise the translated default
				// text.
				alertBuilder.setMessage(Preferences.getString(ProvideFeedbackActivity.this, StringTable.KEY_THANK_YOU,
						strings.translate(THANK_YOU_TEXT)));

				final AlertDialog dialog = alertBuilder.create();
				// Showing a dialog on a finishing activity is skipped, because its window may
				// already be gone.
				if (!isFinishing()) {
					dialog.show();
				}

				// Close the modal automatically after a while
				Log.d(Config.TAG, StringTable.LOG_FEEDBACK_SENT);
				// The dialog closes and the activity finishes 2500 ms later. This runs on a Timer
				// thread, not the UI thread, and the timer's thread ends after this one task.
				final Timer closeTimer = new Timer();
				closeTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						closeTimer.cancel();
						// If the activity is already finishing (for example it was cancelled
						// meanwhile), the state is left as it is and SENT is never written.
						if (!isFinishing()) {
							DialogFactory.dismissQuietly(dialog);
							stateHolder.setState(FeedbackState.SENT);
							finish();
						}
					}
				}, 2500);
			}

			// sending must be cleared before retrySend, because a retry starts a new attempt
			// through onStart().
			sending = false;
			if (!success) {
				Log.d(Config.TAG, "Retrying sending feedback");
				retrySend();
			} else {
				// A success after an earlier failure removes the stored copy so it is not kept as
				// pending.
				if (uploadHandle != null) {
					uploadHandle.delete();
					uploadHandle = null;
				}
			}

		}

		/**
		 * Called after each failed send, once onSendFinished has tried to store it.
		 */
		public abstract void retrySend();

		public boolean isSending() {
			return sending;
		}

		public boolean isUnsaved() {
			return uploadHandle == null;
		}

		@Override
		public void onStart() {
			super.onStart();
			// Relies on the activity's window; the progress indicator is switched back off in
			// onSendFinished.
			getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			sending = true;
		}

		@Override
		public void onSuccess(String httpBody) {
			super.onSuccess(httpBody);
			onSendFinished(true);

			// Runs after the dialogs are handled; the SENT state itself is only written later by
			// the close timer.
			feedbackCallback.onFeedbackSent(feedbackContent);
		}

		@Override
		public void onFailure(Throwable exception, String httpBody) {
			super.onFailure(exception, httpBody);
			onSendFinished(false);
			// Reports code 1 on every failure, including failures of resent attempts.
			feedbackCallback.onFeedbackFailed(1, feedbackContent);
		}
	}

	/**
	 * Lets submitFeedback decide which uploader method repeats the same request on a resend.
	 */
	interface FeedbackUploadListener {
		void resend(FeedbackUploadCallback task);
	}

	/**
	 * Mutable box passed in through the bundle so the code that placed it there can read the
	 * outcome.
	 */
	public static class FeedbackStateHolder {

		private FeedbackState state;

		public FeedbackStateHolder(FeedbackState state) {
			this.state = state;
		}

		public void setState(FeedbackState state) {
			this.state = state;
		}

		public FeedbackState getState() {
			return state;
		}
	}

	public enum FeedbackState {
		DONT_CARE,

		CANCELED,

		SENT,

		REQUESTING_SCREENSHOT,

		REQUESTING_VIDEO;

		/**
		 * Enum.valueOf needs the exact constant name, so "SENT" parses and "sent" throws
		 * IllegalArgumentException.
		 */
		public static FeedbackState parse(String str) {
			return Enum.valueOf(FeedbackState.class, str);
		}
	}

	/**
	 * Shared by real cancels and by the screenshot and video requests, so the callback gets
	 * onFeedbackCancelled in all of those cases. Callers set the state first.
	 */
	private void cancelAndFinish() {
		Log.d(Config.TAG, StringTable.LOG_FEEDBACK_CANCELLED);

		feedbackCallback.onFeedbackCancelled();
		finish();
	}

	@SuppressWarnings("deprecation")
	private void enterFullscreen() {
		// Saved before any change so restoreWindowFlags returns the window to exactly this set.
		savedWindowFlags = this.getWindow().getAttributes().flags;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void restoreWindowFlags() {
		// Flags are restored only on KitKat and later, the same versions on which enterFullscreen
		// changed them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams winParams = this.getWindow().getAttributes();
			winParams.flags = savedWindowFlags;
			this.getWindow().setAttributes(winParams);
		}
	}

	/**
	 * Returns -1 when there is no intent, no extras or no id extra; onCreate passes that to
	 * BundleStore like any other id.
	 */
	private int getBundleId(Intent intent) {
		if (intent == null) {
			Log.d(Config.TAG, "PFA no intent");
			return -1;
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.d(Config.TAG, "PFA no extras");
			return -1;
		}

		return extras.getInt(StringTable.EXTRA_BUNDLE_ID, -1);
	}

	private FeedbackUploadCallback createSendTask(HashMap<String, String> headers, byte[] screenshotBytes,
			FeedbackUploadListener listener) {
		return new FeedbackSendTask(ProvideFeedbackActivity.this, headers, screenshotBytes, listener);
	}

	private void submitFeedback() {
		hideKeyboard();

		// Trimmed, so whitespace-only text counts as empty and fails the empty-message check.
		String text = feedbackView.getTextField().getText().toString().trim();
		String email = feedbackView.getEmailField().getText().toString().trim();

		feedbackContent = new FeedbackContent(text, email, timestamp);
		// A default is built each time and replaced by the custom verifier when one was supplied.
		FeedbackVerifier usedFeedbackVerifier = new DefaultFeedbackVerifier(feedbackOptions);
		if (feedbackVerifier != null) {
			Log.v(Config.TAG, "Using custom feedbackVerifier: " + feedbackVerifier);
			usedFeedbackVerifier = feedbackVerifier;
		}

		if (!usedFeedbackVerifier.verifyFeedback(feedbackContent)) {
			String errorMsg = usedFeedbackVerifier.getVerificationFailedMessage();
			// A custom verifier may fail without a message; the generic "fill in the form" text is
			// used then.
			if (errorMsg == null) {
				errorMsg = Preferences.getString(this, StringTable.KEY_FILL_FORM, strings.translate("Please fill in the form"));
			}
			Log.v(Config.TAG, "Will display error message: " + errorMsg);

			AlertDialog.Builder builder = DialogFactory.createAlertDialog(ProvideFeedbackActivity.this);
			builder.setMessage(errorMsg);
			builder.setCancelable(true);

			AlertDialog dialog = builder.create();

			if (!isFinishing()) {
				dialog.show();
			}

			// The form stays open after a failed check so the user can correct it.
			feedbackView.onVerificationFailed();
			return;
		}

		// Once the form passes, the email is kept for next time while the draft text and the saved
		// session token are cleared, all before the upload starts.
		saveEmail(email);
		clearSavedText();
		clearSessionToken();

		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(Preferences.getString(this, StringTable.KEY_SENDING_FEEDBACK, strings.translate("Sending feedback...")));

		//show a horizontal progressbar
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A null format hides the "current/max" count under the bar.
		progressDialog.setProgressNumberFormat(null);

		// Cancelling the progress dialog cancels the whole form through cancelListener: CANCELED,
		// then finish.
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.setCancelable(true);

		progressDialog.show();

		// Fill request including form and images
		HashMap<String, String> headers = new HashMap<String, String>();
		// The timestamp is a float, so String.valueOf may give scientific notation: 1.5e9f becomes
		// "1.5E9".
		headers.put("timestamp", String.valueOf(feedbackContent.getTimestamp()));
		headers.put("utcTimestamp", String.valueOf(utcTimestamp));
		headers.put("text", feedbackContent.getText());
		headers.put("reporterEmail", feedbackContent.getEmail());
		headers.put("screenName", screenName);
		headers.put("screenshotDisabledByUser",
				Boolean.toString(feedbackView.isScreenshotDisabled()));
		// Null when the bundle had no token entry.
		headers.put("token", token);
		headers.put("userId", userId);
		// sessionAttributes is set only when the bundle contained it; without it the field is not sent.
		headers.put("sessionAttributes", sessionAttributes == null ? null : sessionAttributes.toString());
		// Each bundle value read for the headers must be a String or absent; any other type makes
		// the cast throw.
		headers.put("platform", (String) bundleInfo.get(StringTable.BUNDLE_PLATFORM));
		headers.put("bundleVersion", (String) bundleInfo.get(StringTable.BUNDLE_VERSION));
		headers.put("bundleShortVersion", (String) bundleInfo.get(StringTable.BUNDLE_SHORT_VERSION));
		headers.put("bundleDisplayName", (String) bundleInfo.get(StringTable.BUNDLE_DISPLAY_NAME));
		headers.put("bundleIdentifier", (String) bundleInfo.get(StringTable.BUNDLE_IDENTIFIER));
		headers.put("testerId", (String) bundleInfo.get(StringTable.BUNDLE_TESTER_ID));
		headers.put("deviceData", (String) bundleInfo.get(StringTable.BUNDLE_DEVICE_DATA));
		headers.put(StringTable.SDK_VERSION_PARAM, "20200608-96bf37b-1.11.0");

		final RequestParams request = new RequestParams(headers);

		// Read back from the view, so any edit or removal made in the form is respected.
		screenshot = feedbackView.getScreenshot();
		byte[] screenshotBytes = null;
		// Bytes exist only when the user kept the screenshot and BitmapMasker produced output; the
		// same bytes go to the pending store on failure.
		if (!feedbackView.isScreenshotDisabled() && screenshot != null) {
			screenshotBytes = BitmapMasker.toBytes(screenshot);
			if (screenshotBytes != null) {
				request.put("screenshot", new ByteArrayInputStream(screenshotBytes));
			}
		}

		// useSessionToken can be true while no token is loaded; the anonymous path is used then.
		boolean sendSessionToken = useSessionToken && sessionToken != null;
		if (sendSessionToken) {
			request.put("sessionToken", sessionToken);
			// Also copied into the headers so that a stored copy of a failed send keeps the token.
			headers.put("sessionToken", sessionToken);

			uploader.addUserFeedback(request, createSendTask(headers, screenshotBytes, new FeedbackUploadListener() {

				@Override
				public void resend(FeedbackUploadCallback task) {
					// A resend reuses the same RequestParams with the same task, so its stored
					// entry and sending flag carry over.
					uploader.addUserFeedback(request, task);
				}
			}));
		} else {
			request.put("token", token);
			uploader.addAnonymousUserFeedback(request, createSendTask(headers, screenshotBytes, new FeedbackUploadListener() {

				@Override
				public void resend(FeedbackUploadCallback task) {
					uploader.addAnonymousUserFeedback(request, task);
				}
			}));
		}
	}

	private void hideKeyboard() {
		try {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure, for example a missing window token, is ignored, because hiding the
			// keyboard is not required.
			mgr.hideSoftInputFromWindow(feedbackView.getTextField().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the current drafts to preferences; onCreate restores them through loadEmail and
	 * loadText.
	 */
	private void saveFormFields() {
		saveEmail(feedbackView.getEmailField().getText().toString().trim());
		saveText(feedbackView.getTextField().getText().toString().trim());
	}

	private void clearSavedText() {
		saveText("");
	}

	private void clearSessionToken() {
		Preferences.remove(this, StringTable.PREF_SESSION_TOKEN);
	}

	/**
	 * Null or empty tokens are not written, so an earlier saved token stays in place.
	 */
	private void saveSessionToken(String sessionToken) {
		if (sessionToken == null || sessionToken.isEmpty()) {
			return;
		}

		Preferences.putString(this, StringTable.PREF_SESSION_TOKEN, sessionToken);
	}

	/**
	 * An empty stored value is turned into null so callers test for null only.
	 */
	private String loadSessionToken() {
		String value = Preferences.getStringOrEmpty(this, StringTable.PREF_SESSION_TOKEN);
		if (value.isEmpty()) {
			return null;
		}

		return value;
	}

	private void saveEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return;
		}

		Preferences.putString(this, StringTable.PREF_EMAIL, email);
	}

	/**
	 * Order of sources: saved preference, then a userId containing "@", then the "email" session
	 * attribute if it contains "@". For example, with no saved email, userId "42" and an attribute
	 * email without "@", the result is "".
	 */
	private String loadEmail() {
		String email = Preferences.getStringOrEmpty(this, StringTable.PREF_EMAIL);
		if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(userId) && userId.contains("@")) {
			email = userId;
		}

		if (TextUtils.isEmpty(email) && sessionAttributes != null) {
			email = sessionAttributes.optString("email", "");
			if (!email.contains("@")) {
				email = "";
			}
		}

		return email;
	}

	private void saveText(String text) {
		// Null is stored as "", so a later loadText never gives null.
		if (text == null) {
			text = "";
		}

		Preferences.putString(this, StringTable.PREF_TEXT, text);
	}

	private String loadText() {
		return Preferences.getString(this, StringTable.PREF_TEXT, "");
	}

	/**
	 * Used for the progress dialog: cancelling it marks the form CANCELED and finishes through
	 * cancelAndFinish.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			stateHolder.setState(FeedbackState.CANCELED);
			cancelAndFinish();
		}
	};

	/**
	 * Runs the action only on the positive button. The negative button, or cancelling with back,
	 * just closes the dialog without running it.
	 */
	private static void showRecordingConsentDialog(final Activity activity, final Runnable runnable) {
		DialogFactory.createAlertDialog(activity)
				.setTitle(Preferences.getString(activity, StringTable.KEY_RECORDING_TITLE, RECORDING_TITLE))
				.setMessage(Preferences.getString(activity, StringTable.KEY_RECORDING_MESSAGE, RECORDING_MESSAGE))
				.setCancelable(true)
				.setIcon(17301599)
				.setPositiveButton(Preferences.getString(activity, StringTable.KEY_START_NOW, START_NOW_LABEL),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						runnable.run();
					}
				})
				.setNegativeButton(Preferences.getString(activity, StringTable.KEY_CANCEL, CANCEL_LABEL),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogFactory.dismissQuietly(dialog);
					}
				}).create()
				.show();
	}

///////////////////////////////////////////////////////////////////////////////
	// Click listeners
///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		// With the screenshot editor open, back only closes it; a second back cancels the form.
		if (feedbackView.isScreenshotEditorOpen()) {
			feedbackView.closeScreenshotEditor();
			// Unlocks the orientation that onScreenshotClicked locked.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// Cancelling throws away the draft text and the saved session token but keeps the
			// saved email.
			clearSavedText();
			clearSessionToken();
			stateHolder.setState(FeedbackState.CANCELED);
			cancelAndFinish();
		}
	}

	@Override
	public void onCancelClicked(View v) {
		clearSavedText();
		clearSessionToken();
		stateHolder.setState(FeedbackState.CANCELED);
		cancelAndFinish();
	}

	@Override
	public void onTakeScreenshotClicked() {
		// Saves the drafts and, when tokens are in use, the session token; the next onCreate then
		// sees a saved token and sets useSessionToken.
		stateHolder.setState(FeedbackState.REQUESTING_SCREENSHOT);
		saveFormFields();
		if (useSessionToken) {
			saveSessionToken(sessionToken);
		}
		cancelAndFinish();
	}

	@Override
	public void onRecordVideoClicked() {
		showRecordingConsentDialog(this, new Runnable() {

			@Override
			public void run() {
				// Unlike the screenshot request, this path does not save the session token.
				stateHolder.setState(FeedbackState.REQUESTING_VIDEO);
				saveFormFields();
				cancelAndFinish();
			}
		});
	}

	@Override
	public void onSendClicked(View v) {
		submitFeedback();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onScreenshotClicked(View v) {
		// No screenshot means there is nothing to edit, and the click is ignored.
		if (screenshot == null) {
			return;
		}

		feedbackView.openScreenshotEditor();
		// Locks the orientation to the screenshot's shape while the editor is open; the editor's
		// close, apply and back paths unlock it.
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		hideKeyboard();
	}

	@Override
	public void onScreenshotRemoved() {
		// Clearing the field also stops onScreenshotClicked from opening the editor again.
		screenshot = null;
		feedbackView.setScreenshot(null);
	}

	@Override
	public void onScreenshotEditorClosed() {
		feedbackView.closeScreenshotEditor();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onScreenshotEditApplied() {
		feedbackView.applyScreenshotEdit();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

///////////////////////////////////////////////////////////////////////////////
	// Activity Cycle
///////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
		activityResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityResumed = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Diagnostics.hideStatusBarIf(this, false);
		enterFullscreen();

		// Load string table into memory
		strings = TranslationsProvider.get(this);

		progressDialog = null;

		int bundleId = getBundleId(getIntent());
		// After the release, onCreate works only from the local copy made below.
		final Map<String, Object> bundle = BundleStore.getInstance().get(bundleId);
		// The bundle is read only once
		BundleStore.getInstance().release(bundleId);

		Log.d(Config.TAG, "PFA bundleId = " + bundleId);
		// A missing bundle, including the -1 id case, closes the activity at once without any
		// callback.
		if (bundle == null) {
			Log.d(Config.TAG, "PFA bundle is empty");

			finish();
			return;
		}

		bundleInfo = new HashMap<>(bundle);

		// Extract data for the bundle
		feedbackOptions = (FeedbackOptions) bundle.get(StringTable.BUNDLE_FEEDBACK_OPTIONS);
		videoEnabled = (Boolean) bundle.get(StringTable.BUNDLE_VIDEO_ENABLED);
		feedbackCallback = feedbackOptions.getCallback();
		feedbackVerifier = (FeedbackVerifier) bundle.get(StringTable.BUNDLE_FEEDBACK_VERIFIER);
		stateHolder = (FeedbackStateHolder) bundle.get(StringTable.BUNDLE_STATE_HOLDER);
		screenName = (String) bundle.get(StringTable.BUNDLE_SCREEN_NAME);
		screenshot = (Bitmap) bundle.get(StringTable.BUNDLE_SCREENSHOT);
		uploader = (EndpointClient) bundle.get(StringTable.BUNDLE_ENDPOINT_CLIENT);
		// The bundle must hold a Float under each timestamp key; a missing value fails when it is
		// unboxed.
		timestamp = (Float) bundle.get(StringTable.BUNDLE_TIMESTAMP);
		utcTimestamp = (Float) bundle.get(StringTable.BUNDLE_UTC_TIMESTAMP);
		userId = (String) bundle.get(StringTable.BUNDLE_USER_ID);
		if (bundle.containsKey(StringTable.BUNDLE_SESSION_ATTRIBUTES)) {
			sessionAttributes = (JSONObject) bundle.get(StringTable.BUNDLE_SESSION_ATTRIBUTES);
		}
		if (bundle.containsKey(StringTable.BUNDLE_SESSION_TOKEN)) {
			sessionToken = (String) bundle.get(StringTable.BUNDLE_SESSION_TOKEN);
		}

		// Set true whenever the bundle gave no token, even when preferences hold none either. With
		// a bundle token, it is true only if a non-empty token is also saved. Example: no token in
		// the bundle and none saved gives sessionToken null and the flag true, so useSessionToken
		// is true but submit takes the anonymous path.
		boolean hasSavedSessionToken = false;
		if (TextUtils.isEmpty(sessionToken)) {
			sessionToken = loadSessionToken();
			hasSavedSessionToken = true;
		} else {
			String recentlyUsedSessionToken = loadSessionToken();
			if (recentlyUsedSessionToken != null && !recentlyUsedSessionToken.isEmpty()) {
				hasSavedSessionToken = true;
			}
		}

		if (bundle.containsKey(StringTable.BUNDLE_USE_SESSION_TOKEN)) {
			// A saved token turns token use on even when the bundle flag is false.
			useSessionToken = (Boolean) bundle.get(StringTable.BUNDLE_USE_SESSION_TOKEN) || hasSavedSessionToken;
		} else {
			useSessionToken = hasSavedSessionToken;
		}

		if (bundle.containsKey(StringTable.BUNDLE_TOKEN)) {
			token = (String) bundle.get(StringTable.BUNDLE_TOKEN);
		}

		if (bundle.containsKey(StringTable.BUNDLE_API_KEY)) {
			apiKey = (String) bundle.get(StringTable.BUNDLE_API_KEY);
		}

		if (this.screenshot != null) {
			// Width not greater than height counts as portrait, so a square image and a 1080x1920
			// image are both portrait.
			this.portrait = this.screenshot.getWidth() <= this.screenshot.getHeight();
		}

		// Build the feedback form
		String userEmail = loadEmail();
		String userText = loadText();

		// Also passes the number of stored unsent feedbacks for this apiKey, and whether a
		// screenshot and a usable session token are missing.
		feedbackView = new FeedbackFormView(this, strings, feedbackOptions, userEmail, userText, screenshot,
				PendingFeedbackStore.count(apiKey), videoEnabled, (screenshot == null), (sessionToken == null || !useSessionToken), this);
		setContentView(feedbackView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Put back after the activity's own destroy step, using the flags saved in onCreate.
		restoreWindowFlags();
	}

}

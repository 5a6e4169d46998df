/*
 * Collects a feedback bundle and opens the feedback screen, either after a shake and a yes/no
 * dialog or directly through requestFeedback. Both paths pass the same guards and claim
 * inProgress, then call collectData, which captures a frame and builds a data map. The callback
 * saves the map in BundleStore, keeps its id in bundleId, and either shows the dialog or calls
 * openFeedback, which starts ProvideFeedbackActivity with the id or a browser view when the
 * options hold a URL. The lifecycle callbacks call dismissDialog on pause and onDialogDismissed on
 * resume to move an open dialog to the new activity.
 */
package com.lanviza.session.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.capture.FrameCallback;
import com.lanviza.capture.ScreenshotScheduler;
import com.lanviza.core.ActivityTracker;
import com.lanviza.core.Session;
import com.lanviza.localization.Translations;
import com.lanviza.localization.TranslationsProvider;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.util.AppInfo;
import com.lanviza.util.BundleStore;
import com.lanviza.util.CapturedFrame;
import com.lanviza.util.DialogFactory;
import com.lanviza.util.StringTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeedbackManager {

  /**
   * The same holder goes into every bundle under MODE_KEY, so state set on it elsewhere is what
   * isRequestingScreenshot and isRequestingVideo read.
   */
  private final ProvideFeedbackActivity.FeedbackStateHolder mode;
  private final SensorManager sensorManager;

  /**
   * Dialogs offered so far; onShake stops once this reaches the settings' maximum, e.g. with a max
   * of 2 and a count of 2 it returns. dismissDialog lowers it so a dialog closed by a pause is not
   * counted twice when it is offered again.
   */
  private int shakeCount = 0;

  private ActivityTracker activityTracker;
  private ShakeDetector shakeDetector;
  private FeedbackOptions options;
  private FeedbackVerifier verifier;
  private Session session;
  private AlertDialog dialog;
  private Translations strings;
  private Context context;
  /**
   * Passed on to the form, which offers a screen recording only when this is true.
   */
  private Boolean enabled;

  /**
   * Id of a saved bundle not yet used. While it is non-null, a new request skips collectData and
   * reuses it; the No and cancel listeners and openFeedback clear it.
   */
  Integer bundleId;
  /**
   * Seconds from session start to the capture that produced the bundle in bundleId.
   */
  float duration;
  /**
   * Single-request gate: onShake and requestFeedback claim it with compareAndSet and release it on
   * every early return and after the data handler runs.
   */
  AtomicBoolean inProgress = new AtomicBoolean(false);

  private boolean shakeListening;

  public FeedbackManager(ActivityTracker activityTracker,
                         Session session, Context context,
                         SensorManager sensorManager) {
    this.activityTracker = activityTracker;
    this.sensorManager = sensorManager;
    mode = new ProvideFeedbackActivity.FeedbackStateHolder(ProvideFeedbackActivity.FeedbackState.DONT_CARE);
    // When the activity is not declared, the detector, session, context and strings stay null and
    // feedback cannot run.
    if (!AppInfo.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
      Log.w(Config.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. " +
          "Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
    } else {
      shakeDetector = new ShakeDetector();
      shakeDetector.setListener(shakeListener);

      this.session = session;
      this.context = context;
      strings = TranslationsProvider.get(context);
      shakeListening = false;
    }
  }

  private ShakeDetector.OnShakeListener shakeListener = new ShakeDetector.OnShakeListener() {
    @Override
    public void onShake() {
      Log.i(Config.TAG, "Shake detected.");
      FeedbackManager.this.onShake();
    }
  };

  private void onShake() {
    // if dialog is already open and still open
    // or we are in feedback activity, no action
    // just return.
    if ((activityTracker.getCurrentActivity() instanceof ProvideFeedbackActivity) ||
        ((dialog != null) && dialog.isShowing())) {
      return;
    }

    // another request is already in progress
    if (!inProgress.compareAndSet(false, true)) {
      return;
    }

    int maxFeedbacks = session.getSettings().getMaxFeedbacks();
    if (shakeCount >= maxFeedbacks) {
      inProgress.set(false);
      return;
    }

    final Activity activity = activityTracker.getCurrentActivity();
    if (activity == null) {
      Log.w(Config.TAG, "onShake failed, can't find Activity");
      inProgress.set(false);
      return;
    }

    //handle feedback opening
    if (dialog != null
        || ProvideFeedbackActivity.activityResumed) {
      inProgress.set(false);
      return;
    }

    // Counted before any data arrives, so a failure inside the handler still uses up one dialog.
    shakeCount++;
    DataCallback dataHandler = new DataCallback() {
      @Override
      public void onData(HashMap<String, Object> data) {
        try {
          // The handler may run later, once the frame is captured; it does nothing unless the
          // request is still claimed.
          if (inProgress.get()) {
            if (data != null) {
              duration = (Float) data.get(StringTable.DURATION_KEY);
              // Only fresh data is saved; with null data the earlier bundleId and duration are
              // reused.
              bundleId = BundleStore.getInstance().save(data);
            }
            Log.d(Config.TAG, StringTable.SHAKE_LOG_MESSAGE + ", bundleId: " + bundleId);
            AlertDialog.Builder builder = DialogFactory.createAlertDialog(activity);
            builder.setTitle(strings.translate("Feedback"));
            builder.setMessage(strings.translate("Would you like to provide feedback?"));
            builder.setCancelable(false);
            builder.setIcon(17301659);
            builder.setOnCancelListener(cancelListener);
            // The listener receives the id and duration as values at this moment, so later changes
            // to the fields do not reach it.
            builder.setPositiveButton(strings.translate("Yes"), new FeedbackClickListener(bundleId, duration));
            builder.setNegativeButton(strings.translate("No"), noListener);
            dialog = builder.create();
            dialog.show();
          }
        } catch (Throwable t) {
          // ignore
        }
        // Reached after success and after any error, since the catch swallows everything.
        inProgress.set(false);
      }
    };
    // A bundle left from an earlier request, such as one whose dialog a pause closed, is offered
    // again without a new capture.
    if (bundleId == null) {
      collectData(dataHandler);
    } else {
      dataHandler.onData(null);
    }
  }

  // "No" button: release the collected bundle
  private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      DialogFactory.dismissQuietly(FeedbackManager.this.dialog);
      FeedbackManager.this.dialog = null;
      BundleStore.getInstance().release(bundleId);
      // Nulling makes the next request capture fresh data.
      bundleId = null;

    }
  };
  // dialog cancelled: release the collected bundle
  private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    public void onCancel(DialogInterface dialog) {
      DialogFactory.dismissQuietly(FeedbackManager.this.dialog);
      FeedbackManager.this.dialog = null;
      BundleStore.getInstance().release(bundleId);
      bundleId = null;
    }
  };

  /**
   * Holds the id and duration of the dialog being shown; Yes closes the dialog and opens feedback
   * with them.
   */
  private class FeedbackClickListener implements DialogInterface.OnClickListener {
    private final int bundleId;
    private final float duration;

    FeedbackClickListener(int bundleId, float duration) {
      this.bundleId = bundleId;
      this.duration = duration;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
      DialogFactory.dismissQuietly(FeedbackManager.this.dialog);
      FeedbackManager.this.dialog = null;
      openFeedback(bundleId, duration);
    }
  }

  /**
   * The bundle id is cleared even when the browser path is taken; the bundle then goes unused and
   * is released.
   */
  final void openFeedback(int bundleId, float duration) {
    Intent feedbackIntent;

    // With no current activity the request ends here, and bundleId stays set for reuse.
    final Activity activity = activityTracker.getCurrentActivity();

    if (activity == null) {
      Log.w(Config.TAG, "openProvideFeedback failed, can't find Activity");
      return;
    }

    // A browser URL in the options takes precedence: the bundle is released, since only query
    // parameters go to the page.
    if (options != null && options.getBrowserUrl() != null) {
      Uri data = buildUri(activity, options.getBrowserUrl(), duration);
      feedbackIntent = new Intent(Intent.ACTION_VIEW, data);
      BundleStore.getInstance().release(bundleId);
    } else {
      feedbackIntent = new Intent(activity, ProvideFeedbackActivity.class)
          .putExtra(StringTable.EXTRA_BUNDLE_ID, bundleId);
    }

    // The mode is reset to DONT_CARE on every launch, whichever screen opens.
    mode.setState(ProvideFeedbackActivity.FeedbackState.DONT_CARE);
    activity.startActivity(feedbackIntent);
    this.bundleId = null; // reset ids for next shake
  }

  /**
   * Adds session and app details as query parameters; the timestamp parameter carries the duration
   * since session start, so 12.5 seconds gives timestamp=12.5.
   */
  private Uri buildUri(Context context, String url, float duration) {
    Uri.Builder builder = Uri.parse(url).buildUpon();
    // appendQueryParameter encodes the value; a null session URL is left out by appendParam.
    appendParam(builder, "sessionUrl", session.getSessionUrl());
    appendParam(builder, "timestamp", String.valueOf(duration));
    appendParam(builder, "user", session.getUserName());
    appendParam(builder, "platform", "android");
    appendParam(builder, "packageName", AppInfo.getPackageName(context));
    appendParam(builder, "versionName", AppInfo.getVersionName(context));
    appendParam(builder, "versionCode", String.valueOf(AppInfo.getVersionCode(context)));
    appendParam(builder, "screenName", session.getCurrentScreen());
    return builder.build();
  }

  private Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
    if (value != null) {
      builder.appendQueryParameter(key, value);
    }
    return builder;
  }

  public interface DataCallback {
    void onData(HashMap<String, Object> data);
  }

  public void collectData(final DataCallback callback) {

    // Example: a session that started 90,500 ms ago gives 90.5 seconds; timestamp is seconds since
    // the epoch. Both values are fixed when capture is requested, not when the frame arrives.
    final float duration = (System.currentTimeMillis() - session.getStartTime()) / 1000f;
    final float timestamp = System.currentTimeMillis() / 1000f;

    FrameCallback frameCallback = new FrameCallback() {
      @Override
      public void onFrame(CapturedFrame frame) {
        HashMap<String, Object> data = new HashMap<>(32);
        data.put(StringTable.SESSION_ID_KEY, session.getSessionController().getSessionToken());
        data.put(StringTable.USER_ID_KEY, session.getUserId());
        data.put(StringTable.APP_TOKEN_KEY, session.getCurrentToken());
        data.put(StringTable.USER_NAME_KEY, session.getUserName());
        data.put(StringTable.DURATION_KEY, duration);
        data.put(StringTable.TIMESTAMP_KEY, timestamp);
        data.put(StringTable.OPTIONS_KEY, options);
        data.put(StringTable.VERIFIER_KEY, verifier);
        data.put(StringTable.MODE_KEY, mode);
        data.put(StringTable.ENDPOINT_KEY, session.getBaseUrl());
        data.put(StringTable.ENDPOINT_CLIENT_KEY, new EndpointClient(session.getBaseUrl()));
        data.put(StringTable.SCREEN_NAME_KEY, session.getCurrentScreen());
        // A null frame still yields a bundle, just one without a screenshot.
        data.put(StringTable.SCREENSHOT_KEY, frame == null ? null : frame.getBitmap());
        data.put(StringTable.DEVICE_ID_KEY, session.getDeviceId());
        data.put(StringTable.CREATED_AT_KEY, new Date(session.getStartTime()).toString());
        data.put(StringTable.PLATFORM_KEY, session.getPlatformType());
        data.put(StringTable.ATTRIBUTES_KEY, session.getUserDataJson());
        data.put(StringTable.DEVICE_MODEL_KEY, session.getDeviceModel());
        data.put(StringTable.BATTERY_KEY, session.getBatteryLevel());
        data.put(StringTable.SDK_VERSION_KEY, session.getSdkVersion());
        data.put(StringTable.NETWORK_KEY, session.getNetworkType());
        data.put(StringTable.LOCALE_KEY, Locale.getDefault().toString());
        // enabled stays null until setEnabled is called.
        data.put(StringTable.BUNDLE_VIDEO_ENABLED, enabled);
        data.put(StringTable.BUNDLE_USE_SESSION_TOKEN, session.isSessionActive());
        data.put(StringTable.BUNDLE_TESTER_ID, session.getTesterId());
        data.put(StringTable.BUNDLE_VERSION, session.getVersionCode());
        data.put(StringTable.BUNDLE_SHORT_VERSION, AppInfo.getVersionName(context));
        data.put(StringTable.BUNDLE_DISPLAY_NAME, AppInfo.getAppName(context));
        data.put(StringTable.BUNDLE_IDENTIFIER, session.getPackageName());
        data.put(StringTable.BUNDLE_DEVICE_DATA, session.getDeviceDataJson().toString());

        if (callback != null) {
          callback.onData(data);
        }
      }
    };

    // The map is built only when the capture delivers its frame to frameCallback.
    ScreenshotScheduler.captureNow(session, activityTracker, frameCallback);
  }

  /**
   * Like onShake but without the dialog and without the maximum check: ShakeDataHandler opens
   * feedback directly and decides whether the screenshot stays in the bundle.
   */
  public void requestFeedback(boolean showScreenshot) {
    // if feedback is open, not doing anything
    if (activityTracker.getCurrentActivity() instanceof ProvideFeedbackActivity) {
      return;
    }

    // another request is already in progress
    if (!inProgress.compareAndSet(false, true)) {
      return;
    }

    final Activity activity = activityTracker.getCurrentActivity();
    if (activity == null) {
      Log.w(Config.TAG, "onShake failed, can't find Activity");
      inProgress.set(false);
      return;
    }

    //handle feedback opening
    if (dialog != null
        || ProvideFeedbackActivity.activityResumed) {
      inProgress.set(false);
      return;
    }

    DataCallback dataHandler = new ShakeDataHandler(this, showScreenshot);
    if (bundleId == null) {
      collectData(dataHandler);
    } else {
      dataHandler.onData(null);
    }
  }

  /**
   * The dialog reference is kept so onDialogDismissed can recognise the closed dialog on the next
   * resume.
   */
  public void dismissDialog() {
    if (null != dialog) {
      shakeCount--;
      DialogFactory.dismissQuietly(dialog);
    }
  }

  /**
   * Reruns onShake, which reuses bundleId and shows the dialog on the now current activity;
   * shakeCount rises again, balancing the earlier decrement.
   */
  public void onDialogDismissed() {
    if (null != this.dialog) {
      this.dialog = null;
      onShake();
    }
  }

  public void startListening() {
    shakeListening = true;
    // Listens to the default accelerometer at the normal delay; stopListening unregisters the same
    // detector from that sensor.
    sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void stopListening() {
    shakeListening = false;
    sensorManager.unregisterListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
  }

  public boolean isListening() {
    return shakeListening;
  }

  public void setOptions(FeedbackOptions options) {
    this.options = options;
  }

  public void setVerifier(FeedbackVerifier verifier) {
    this.verifier = verifier;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Copies only the state value; the holder object stays the one already placed in bundles.
   */
  public void copyModeFrom(FeedbackManager fm) {
    if (null != fm) {
      mode.setState(fm.mode.getState());
    }
  }

  public boolean isRequestingScreenshot() {
    return mode.getState() == ProvideFeedbackActivity.FeedbackState.REQUESTING_SCREENSHOT;
  }

  public boolean isRequestingVideo() {
    return mode.getState() == ProvideFeedbackActivity.FeedbackState.REQUESTING_VIDEO;
  }

  /**
   * Goes through the same listener as a real shake, including its log line.
   */
  public void simulateShake() {
    shakeListener.onShake();
  }
}

/*
 * Implements the SDK's public API: it starts recording sessions against a remote endpoint, gathers
 * app and device events, and wires trackers, screenshots, feedback and crash reporting to each
 * session. A start runs from start or beginWithFlush through tryBegin (permission check, cached
 * endpoint, lifecycle callbacks) into startSession, which loads cached options into feature flags
 * and posts the session request. handleResponse then sends the reply to handleSessionOk, which
 * starts the controller, the event sender and installHooks, or to handleSessionFail. The canStart
 * flag lets only one start request be in flight; it is cleared in startSession and restartSession
 * and set again by the HTTP callback's onFinish or by handleSessionFail. Lifecycle callbacks drive
 * onBackground and onForeground, which schedule or run a background cap task and may stop the
 * session or start a new one. Each stop replaces the session controller, so code that reads the
 * session field sees the new instance from then on.
 */
package com.lanviza.session;

import static com.lanviza.Config.TAG;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.AudioSample;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogEventFilter;
import com.lanviza.SessionOptions;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZaApi;
import com.lanviza.core.ActivityLifecycleListener;
import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.events.AppUpdatedEvent;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.MetaEvent;
import com.lanviza.events.RestartEvent;
import com.lanviza.events.TaggedLogEvent;
import com.lanviza.library.http.NamedCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.modules.audio.AudioRecorder;
import com.lanviza.modules.battery.BatteryTracker;
import com.lanviza.capture.FrameCallback;
import com.lanviza.capture.HiddenViewRegistry;
import com.lanviza.capture.ScreenshotScheduler;
import com.lanviza.modules.crash.CrashHandler;
import com.lanviza.modules.crash.CrashListener;
import com.lanviza.modules.crash.CrashModule;
import com.lanviza.modules.crash.CrashReporter;
import com.lanviza.modules.crash.CrashState;
import com.lanviza.modules.distribution.DistributionFetcher;
import com.lanviza.modules.logs.FileLogReader;
import com.lanviza.modules.logs.LogFilter;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogSink;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.metrics.InteractionTracker;
import com.lanviza.modules.metrics.MetricsCollector;
import com.lanviza.modules.metrics.MetricsModule;
import com.lanviza.modules.metrics.trackers.ActivityTracker;
import com.lanviza.modules.metrics.trackers.ConnectivityTracker;
import com.lanviza.modules.metrics.trackers.LocationTracker;
import com.lanviza.modules.metrics.trackers.NetworkStateTracker;
import com.lanviza.modules.metrics.trackers.PerformanceTracker;
import com.lanviza.modules.metrics.trackers.PhoneStateTracker;
import com.lanviza.modules.metrics.trackers.SessionTracker;
import com.lanviza.modules.metrics.trackers.ViewTracker;
import com.lanviza.modules.metrics.trackers.WifiStateTracker;
import com.lanviza.modules.reports.ReportUploader;
import com.lanviza.modules.screen.ScreenStateTracker;
import com.lanviza.modules.sensors.SensorTracker;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.platform.http.HttpClientFactory;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.common.ui.ActivityHelper;
import com.lanviza.session.feedback.FeedbackManager;
import com.lanviza.session.update.AutoUpdater;
import com.lanviza.session.update.NullUpdateChecker;
import com.lanviza.session.update.UpdateCallback;
import com.lanviza.session.update.UpdateChecker;
import com.lanviza.settings.Settings;
import com.lanviza.settings.SettingsParser;
import com.lanviza.util.AesEncryptor;
import com.lanviza.util.AppInfo;
import com.lanviza.util.CapturedFrame;
import com.lanviza.util.DeviceInfo;
import com.lanviza.util.Encryptor;
import com.lanviza.util.EventQueue;
import com.lanviza.util.InstallationId;
import com.lanviza.util.IntervalTracker;
import com.lanviza.util.LogPaths;
import com.lanviza.util.NoOpEncryptor;
import com.lanviza.util.PublicKeyEncryptor;
import com.lanviza.util.RandomBytes;
import com.lanviza.util.StackTraceFormatter;
import com.lanviza.util.StringTable;

import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the LanviZa public API.
 */
public class SessionController2 implements LanviZaApi, CrashListener {
    /**
     * LogListener compares each log tag with this value; a matching message is parsed with
     * Integer.valueOf and added to the hidden-view ids instead of being queued as a log event.
     */
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    /**
     * Starting value only: tryBegin replaces it with the cached endpoint, using this as the
     * fallback, and setEndpoint stores a normalized address.
     */
    private static final String DEFAULT_ENDPOINT = "https://api.sdk-vendor.example/services/";
    private final String sdkVersion;
    private Context appContext;
    /**
     * Set by start, init, attach and startAndSubmitFeedback; once set, checkArguments rejects any
     * different token.
     */
    String appToken;
    private String endpoint = DEFAULT_ENDPOINT;
    /**
     * Each callback loop below iterates this list; addSessionListener keeps it free of duplicates.
     */
    private List<SessionStateListener> sessionListeners = new ArrayList<>();
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    private LogEventFilter logEventFilter = null;
    private final DeviceInfo deviceInfoCollector = new DeviceInfo();
    /**
     * Fan-out to the modules registered in the constructor: session start, stop, offline, crash,
     * exceptions, log lines and files all reach them through this queue.
     */
    final EventQueue eventQueue = new EventQueue();
    /**
     * Collects the events built in this class and uploads them; handleSessionOk gives it the
     * session and HTTP client, while a failed start request switches it to offline mode instead.
     */
    final com.lanviza.upload.EventQueue eventSender = new com.lanviza.upload.EventQueue();
    private final SessionOptions sessionOptions = new SessionOptions();
    private final UserIdentifier userIdentifier = new UserIdentifier();
    private final LogSink logListener = new LogListener();
    BaseLifecycleCallbacks activityListener;
    private final UserData attributes;
    private RequestBuilder sessionParams;
    private String sessionUrl;
    /**
     * Replaced in stopSession by a new SessionController built from the old one, so any object
     * that kept the old reference keeps a stopped controller.
     */
    SessionController session = new SessionController();
    /**
     * Built from each server reply; until the first reply arrives it is null and the loaders fall
     * back to persisted preferences.
     */
    private PreferencesStore sessionInfo;
    /**
     * Null until loadFeatureFlags first runs; several methods check this before using flags.
     */
    private Settings featureFlags;
    private String userName = null;
    private String currentScreen = null;
    /**
     * Set by onBackground and cleared by onForeground; checkSessionResume does nothing while it is
     * true.
     */
    private boolean inBackground = false;
    /**
     * Set by pause and cleared by resume; like inBackground, it blocks checkSessionResume.
     */
    private boolean paused = false;
    /**
     * False while a session request is in flight, so startSession and restartSession refuse a
     * second parallel call; onFinish and handleSessionFail set it back to true.
     */
    private boolean canStart = true;
    private HttpClientFactory httpFactory = new HttpClientFactory();
    /**
     * Must be rebuilt whenever endpoint or httpFactory changes; tryBegin, setEndpoint and
     * setHttpFactory do so.
     */
    private EndpointClient apiClient = httpFactory.createClient(endpoint);
    private LogReader logReader;
    private AudioRecorder audioRecorder;
    private CrashReporter crashReporter;
    private final CrashState crashState;
    private SensorTracker sensorTracker;
    private SystemServices systemServices;
    private final InteractionTracker interactionTracker;
    private PerformanceTracker performanceTracker;
    private LocationTracker locationTracker;
    private MetricsCollector metricsCollector;
    /**
     * Enforces the session length limit from the flags; pauseRecording cancels it and
     * checkSessionResume reschedules it.
     */
    private SessionLengthTimer lengthTimer;
    /**
     * The pending background cap task; cancelBackgroundTimer stops it but keeps the reference, so
     * checkSessionResume can still run it directly.
     */
    private BackgroundCapTask backgroundTimerTask;
    /**
     * Shared by the length timer and the background cap task, so both expiry paths end in the same
     * stopSession.
     */
    private final SessionLengthTimer.ExpiryCallback stopOnExpiry = new SessionLengthTimer.ExpiryCallback() {
        @Override
        public void onExpired() {
            stopSession();
        }
    };
    FeedbackManager feedbackManager;
    ActivityHelper.Overlay recordingOverlay;
    private Encryptor encryptor = null;
    /**
     * Built by setPublicKey; startSession and restartSession run it so each new session receives
     * the encrypted key event.
     */
    private Runnable keyRunnable = null;
    ScreenshotScheduler screenshots;
    private HiddenViewRegistry hiddenViews;
    /**
     * Holds a task passed to setPendingTask before any screenshot scheduler exists; installHooks
     * hands it over and clears it.
     */
    private Runnable pendingCallback;
    /**
     * Replaced in the constructor by an AutoUpdater; checkSessionResume will not start a new
     * session while an update is available.
     */
    UpdateChecker autoUpdater = new NullUpdateChecker();
    private ActivityLifecycleListener lifecycleListener = new LifecycleCallbacks(this);
    private UpdateCallback autoUpdateListener = new UpdateCallback() {
        @Override
        public void onError(int error) {
            // Error codes 0, 1, 5 and 7 report a failed download and codes 2 and 3 a dismissal;
            // any other code notifies no listener. For example error 3 calls onAutoUpdateDismissed
            // and then restartSession(3), which queues RestartEvent(3).
            switch (error) {
                case 0:
                case 1:
                case 5:
                case 7:
                    for( SessionStateListener listener : sessionListeners )
                        listener.onAutoUpdateDownloadFailed();
                    break;
                case 2:
                case 3:
                    for( SessionStateListener listener : sessionListeners )
                        listener.onAutoUpdateDismissed();
                    break;
                default:
                    break;
            }
            // Every error ends in a restart, whichever branch ran; restartSession itself returns
            // early if a request is already in flight.
            restartSession(error);
        }

        @Override
        public void onReady() {
            for( SessionStateListener listener : sessionListeners )
                listener.onAutoUpdateDownloadStarted();
        }
    };
    /**
     * Read-only view of this controller handed to modules; each getter reads the current field
     * value, so after stopSession replaces session the modules see the new controller.
     */
    final Session sessionContext = new Session() {
        @Override
        public boolean isHooked() {
            return CrashHandler.isInstalled();
        }

        @Override
        public PreferencesStore getPreferencesStore() {
            return sessionInfo;
        }

        @Override
        public SessionController getSessionController() {
            return session;
        }

        @Override
        public String getFilesDirPath() {
            File filesDir = appContext.getFilesDir();
            // A missing files directory yields null, which callers such as LogPaths.build and
            // ReportUploader then receive as the path.
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceDataJson() {
            return deviceInfoCollector.buildDeviceInfo(appContext);
        }

        @Override
        public boolean isSessionActive() {
            // Activity means the current controller's shouldContinue, not whether a server reply
            // arrived.
            return getSessionController().shouldContinue();
        }

        @Override
        public long getStartTime() {
            return getSessionController().getStartTime();
        }

        @Override
        public String getSessionUrl() {
            return getSessionController().getSessionUrl();
        }

        @Override
        public String getUserId() {
            return attributes.getUserId();
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getBaseUrl() {
            return endpoint;
        }

        @Override
        public String getCurrentToken() {
            return appToken;
        }

        @Override
        public String getPlatformType() {
            return "0";
        }

        @Override
        public String getVersionCode() {
            return String.valueOf(AppInfo.getVersionCode(appContext));
        }

        @Override
        public String getDeviceModel() {
            return AppInfo.getDeviceModel(appContext);
        }

        @Override
        public String getPackageHash() {
            String pkgName = AppInfo.getPackageName(appContext);
            return AppInfo.getPackageHash(systemServices.packageManager, pkgName);
        }

        @Override
        public String getPackageName() {
            return AppInfo.getPackageName(appContext);
        }

        @Override
        public String getTesterId() {
            int testerId = loadTesterId(appContext);
            // A tester id of zero or below is treated as none and returns null.
            return testerId > 0 ? String.valueOf(testerId) : null;
        }

        @Override
        public Settings getSettings() {
            return featureFlags;
        }

        @Override
        public HttpClientFactory getHttpFactory() {
            return httpFactory;
        }

        @Override
        public com.lanviza.upload.EventQueue getEventSender() {
            return eventSender;
        }

        @Override
        public EndpointClient getEndpointClient() {
            return apiClient;
        }

        @Override
        public HiddenViewRegistry getHiddenViewRegistry() {
            return hiddenViews;
        }

        @Override
        public JSONObject getUserDataJson() {
            return attributes.toJson();
        }

        @Override
        public Encryptor getEncryptor() {
            return encryptor;
        }

        @Override
        public String getSdkVersion() {
            return sdkVersion;
        }

        @Override
        public String getDeviceId() {
            return InstallationId.get(appContext);
        }

        @Override
        public String getCurrentScreen() {
            return currentScreen;
        }

        @Override
        public int getBatteryLevel() {
            // Passing a null receiver for this sticky broadcast returns the last battery intent
            // without registering anything.
            Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Gives a whole-number percentage: level 45 on scale 50 gives 45 * 100 / 50 = 90; a
            // missing intent, a missing extra or a zero scale gives -1.
            return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        }

        @Override
        public String getNetworkType() {
            // Tolerates missing services or managers; no active or no connected network reports
            // "none".
            NetworkInfo info = systemServices == null || systemServices.connectivityManager == null
                    ? null : systemServices.connectivityManager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "none";
            // Only TYPE_WIFI maps to "wifi"; every other connected type, not just cellular,
            // reports "mobile".
            return info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
    };
    /**
     * Reports distribution disabled, no update and no URL; fetchDistributionStatus passes it to
     * the listener when it gets a null context.
     */
    private DistributionStatus distributionStatus = new DistributionStatus() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return false;
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return null;
        }
    };

    /**
     * Field initializers, including sessionContext and logListener, run before this body, so the
     * modules created here already get a usable Session view.
     */
    public SessionController2() {
        // Reported to the server through RequestBuilder and exposed by
        // sessionContext.getSdkVersion.
        sdkVersion = "20200608-96bf37b-1.11.0";
        interactionTracker = new InteractionTracker();
        hiddenViews = new HiddenViewRegistry();
        sensorTracker = new SensorTracker(sessionContext);
        // Registration wires each module to the lifecycle calls made on eventQueue later:
        // onSessionStarting, onSessionStarted, onSessionStopped, onOffline and onCrash.
        eventQueue.register(sensorTracker);
        attributes = new UserData(sessionContext);
        crashState = new CrashState();
        eventQueue.register(attributes);
        eventQueue.register(crashState);
        eventQueue.register(new ScreenStateTracker(sessionContext));
        eventQueue.register(new CrashModule(sessionContext));
        eventQueue.register(new MetricsModule(sessionContext));
        eventQueue.register(new BatteryTracker(sessionContext));
        // Log lines passed to eventQueue.addLogLine go through LogListener, the same filters as
        // logcat lines.
        eventQueue.setLogSink(logListener);
        initAutoUpdater();
    }

    private void initAutoUpdater() {
        autoUpdater = new AutoUpdater(autoUpdateListener);
    }

    /**
     * Builds the parameters once and reuses them; startSession rebuilds sessionParams each time,
     * so after a start this returns that session's values. Needs appContext to be set, as
     * submitFeedback and didCrash rely on it.
     */
    private Map<String, String> getSessionParams() {
        if (sessionParams == null) {
            sessionParams = RequestBuilder.create(appContext, appToken, sessionContext,
                    systemServices != null ? systemServices.packageManager : null,
                    hiddenViews.getHiddenTags(),
                    sdkVersion);
        }
        return sessionParams.getParams();
    }

    /**
     * Prefers the options from the last server reply in memory and falls back to the persisted
     * copy when no reply has been handled yet.
     */
    private String loadCachedOptions(Context context) {
        final PreferencesStore info = sessionInfo;
        if (info != null) {
            return info.getOptions();
        }
        return PreferencesStore.readOptions(context);
    }

    /**
     * Same fallback as loadCachedOptions, for the tester id saved from the credentials of a
     * session reply.
     */
    private int loadTesterId(Context context) {
        final PreferencesStore info = sessionInfo;
        if (info != null) {
            return info.getTesterId();
        }
        return PreferencesStore.readTesterId(context);
    }

    /**
     * Shared preparation for start and beginWithFlush; it does not set appContext, which
     * startSession does next.
     */
    private boolean tryBegin(Context context, String token, Map<String, String> additionalOptions) {
        // A running session that is not being started blocks a new begin
        if (sessionContext.isSessionActive() && canStart) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return false;
        }
        // Without the INTERNET permission no request could succeed, so begin fails before any
        // state is changed.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "INTERNET permission is not granted, cannot use SDK");
            return false;
        }
        // Merged before the request so the option values travel with buildSessionRequest;
        // beginWithFlush passes null here.
        sessionOptions.addAll(additionalOptions);
        // A redirect saved earlier by handleRedirect takes precedence; the current endpoint is
        // only the fallback, and the client is rebuilt for whichever is chosen.
        endpoint = readCachedEndpoint(context, endpoint);
        apiClient = httpFactory.createClient(endpoint);
        appToken = token;
        registerLifecycle(context);
        return true;
    }

    /**
     * Same as start but skips checkArguments and passes flushMode through to the session request.
     */
    final void beginWithFlush(Context context, String token, boolean flushMode) {
        if (tryBegin(context, token, null)) {
            startSession(context, null, flushMode);
        }
    }

    /**
     * Creates and registers the callbacks only once; below API 14 the listener is created but
     * never registered with the Application.
     */
    private void registerLifecycle(Context context) {
        if (activityListener == null) {
            activityListener = new BaseLifecycleCallbacks(context, lifecycleListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityListener);
            }
        }
    }

    /**
     * A new handler per request; onFinish resets canStart whether the reply was handled or the
     * connection failed.
     */
    private ResponseHandler createHttpCallback() {
        return new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                handleResponse( response );
            }

            @Override
            public void onFailure(Throwable error, String response) {
                logVerbose( "Could not connect to server endpoint " + endpoint + ", setting event queue to offline mode with reason: " + error.getMessage() );

                // With no server session the sender is started without a controller, marked
                // offline and still uploaded, and it is closed with the controller through the
                // close hook.
                eventSender.start( null );
                eventSender.recordType( BackgroundEvent.META_TYPE_OFFLINE_MODE );
                eventSender.enableOfflineMode();
                eventSender.startUploader();
                session.addCloseHook( eventSender );
                eventQueue.onOffline();
            }

            @Override
            public void onFinish() {
                canStart = true;
            }
        };
    }

    /**
     * Called after an auto-update error; it relies on sessionParams built by an earlier
     * startSession and shares its canStart guard.
     */
    private void restartSession( final int errorCode ) {
        if( !canStart ) {
            logVerbose( "Can't call more than 1 startSession in parallel" );
            return;
        }

        canStart = false;

        logVerbose( "Restarting Session With No Upgrade" );

        final boolean lastSessionCrashed = crashState.hasCrashed( appContext );
        final long crashTime = crashState.getCrashTime( appContext );
        // Differs from startSession's request only in the seventh and eighth arguments: true and
        // false here, false and flushMode there.
        apiClient.startSession(
                sessionParams.buildSessionRequest(sessionOptions, session, attributes, lastSessionCrashed, crashTime, encryptor, true, false),
                createHttpCallback()
        );

        // run it AFTER restart setup
        if( keyRunnable != null )
            keyRunnable.run();

        // The error code that triggered the restart is sent as an event, so an update failure is
        // visible in the restarted session.
        eventSender.addEvent(new RestartEvent( errorCode ));
    }

    private void stopSession() {
        // Locks the current controller; since session is reassigned inside the block, later
        // callers lock the new instance.
        synchronized( session ) {
            ActivityHelper.removeAll();
            eventQueue.onSessionStopped();

            // save for immediate access
            sessionUrl = getSessionUrl();

            logVerbose("Stop session: " + sessionUrl);

            // After this replacement isSessionActive reflects the new controller, which is what
            // checkSessionResume tests before starting again.
            session.stop();
            session = new SessionController(session);

            // These objects were registered as close hooks of the stopped controller; dropping the
            // fields makes installHooks and startSession build new ones for the next session.
            if( metricsCollector != null )
                metricsCollector = null;
            if( screenshots != null )
                screenshots = null;
            if( logReader != null )
                logReader = null;
            if( lengthTimer != null ) {
                lengthTimer.cancel();
                lengthTimer = null;
            }

            // Stops any pending background cap task and forgets it, so a later foreground return
            // cannot run it for the stopped session.
            cancelBackgroundTimer();

            backgroundTimerTask = null;

            // Removes the broadcast receivers and observers that installHooks registered, so a new
            // session does not register them twice.
            interactionTracker.unregister();

            for( SessionStateListener listener : sessionListeners )
                listener.onSessionStopped();
        }
    }

    /**
     * Dereferences systemServices, so every caller sets it first. The default options are stored
     * in the field, so later managers reuse the same object.
     */
    private FeedbackManager createFeedbackManager(Context context) {
        FeedbackManager feedback = new FeedbackManager(activityListener, sessionContext, context, systemServices.sensorManager);
        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }
        feedback.setOptions(feedbackOptions);
        feedback.setVerifier(feedbackVerifier);
        return feedback;
    }

    /**
     * Stops the old manager's listening, builds a new one and copies the old mode into it; on the
     * first call the source is null.
     */
    private void refreshFeedbackForm() {
        FeedbackManager tempFeedbackForm = null;
        if (feedbackManager != null) {
            hideFeedbackForm();
            tempFeedbackForm = feedbackManager;
            feedbackManager = null;
        }
        feedbackManager = createFeedbackManager(appContext);
        // Passing the previous manager, possibly null, keeps whatever feedback mode it held across
        // the rebuild.
        feedbackManager.copyModeFrom(tempFeedbackForm);

        maybeShowFeedbackForm();
    }

    private void hideFeedbackForm() {
        if (feedbackManager != null) {
            feedbackManager.stopListening();
        }
    }

    /**
     * Does nothing until both a manager and flags exist, so an early call from refreshFeedbackForm
     * in start without flags is ignored.
     */
    private void maybeShowFeedbackForm() {
        if( feedbackManager == null || featureFlags == null)
            return;

        // The option takes precedence over the flag: "button|shake" enables shake listening and
        // "button" does not, even when the flags enable shake; only an absent option defers to
        // isShakeFeedbackEnabled.
        final String enableFeedbackForm = sessionOptions.getString( "enableFeedbackForm", null );
        if( enableFeedbackForm == null ) {
            if (featureFlags.isShakeFeedbackEnabled())
                feedbackManager.startListening();
        } else if( Arrays.asList( enableFeedbackForm.trim().split( "\\|" ) ).contains( "shake" ) )
            feedbackManager.startListening();
    }

    /**
     * A timeout of 0 or less runs the cap task immediately instead of scheduling it. The task
     * holds the current length timer and controller from the moment it is created.
     */
    private void startBackgroundTimer() {
        // The timeout comes from the server's backgroundTimeUntilStopSession value once
        // handleSessionOk has stored it.
        final long interval = session.getSessionTimeout();

        logVerbose("backgroundTimer started " + interval + " (ms)");

        // Each call creates a new timer thread; cancelBackgroundTimer stops only the task, via
        // BackgroundCapTask.stop.
        final Timer timer = new Timer( "lanviza-background-timer" );
        backgroundTimerTask = new BackgroundCapTask(session, timer, eventSender, lengthTimer, stopOnExpiry);

        if(interval > 0)
            timer.schedule( backgroundTimerTask, interval );
        else
            backgroundTimerTask.run();
    }

    private void cancelBackgroundTimer() {
        if( backgroundTimerTask != null )
            backgroundTimerTask.stop();
    }

    /**
     * The cap timer starts only for an active session; suspension depends on the background
     * recording flag, while recording is paused in every case.
     */
    final void onBackground() {
        inBackground = true;

        if( sessionContext.isSessionActive() )
            startBackgroundTimer();
        if( featureFlags != null && !featureFlags.isBackgroundRecordingEnabled() )
            suspendSession();
        pauseRecording();
    }

    /**
     * The length timer is cancelled but kept, so checkSessionResume can reschedule it from the
     * same object.
     */
    private void pauseRecording() {
        hideFeedbackForm();
        pauseScreenshots();
        if (lengthTimer != null) {
            lengthTimer.cancel();
        }
    }

    final void onForeground() {
        inBackground = false;
        // Stops the pending cap task before checkSessionResume decides whether the background
        // lasted too long.
        cancelBackgroundTimer();

        checkSessionResume();
    }

    // Keeps the session if the app was in background shorter than allowed, otherwise ends it and may start a new one
    private void checkSessionResume() {
        // Returns while paused or in the background; resume clears paused and calls this again.
        if( paused || inBackground )
            return;

        // With a timeout of 30000 ms, 20000 ms in the background keeps the session and reschedules
        // the length timer, while 40000 ms falls through and runs the cap task at once.
        if( sessionContext.isSessionActive() && session.getBackgroundDuration() <= session.getSessionTimeout() ) {
            if (lengthTimer != null) {
                lengthTimer = lengthTimer.reschedule();
            }
        } else if (backgroundTimerTask != null) {
            Log.i(TAG, "Stopping new session due to long inactivity");
            backgroundTimerTask.run();
            backgroundTimerTask = null;
        }

        // A new session needs no active one, a known token and context, no pending auto update,
        // and a non-zero start time on the current controller.
        boolean shouldStartNewSession = !sessionContext.isSessionActive() && (appToken != null) && (appContext != null) && !autoUpdater.isAvailable() && session.getStartTime() != 0;
        if (shouldStartNewSession) {
            Log.i(TAG, "Starting new session due to long inactivity");
            // Passes the URL saved by stopSession, so the new session records which one it
            // follows.
            this.startSession(appContext, sessionUrl, false);
        }

        maybeShowFeedbackForm();
        resumeSession();
        resumeScreenshots();

        // Recorded even when no session is active; the sender may then hold it until it is
        // started.
        eventSender.recordType(BackgroundEvent.META_TYPE_APP_IN_FOREGROUND);
    }

    private void suspendSession() {
        session.pause();
    }

    void resumeSession() {
        session.resume();
    }

    private void pauseScreenshots() {
        if( screenshots != null )
            screenshots.pause();
    }

    private void resumeScreenshots() {
        if( screenshots != null )
            screenshots.resume();
    }

    /**
     * Used in installHooks to decide on the recording overlay; unlike isRecording it also requires
     * that the feedback manager is not asking for a screenshot or video.
     */
    final boolean shouldRecord() {
        return featureFlags != null &&
                featureFlags.isVideoEnabled() && session.shouldContinue() &&
                !feedbackManager.isRequestingScreenshot() && !feedbackManager.isRequestingVideo();
    }

    final boolean isRecording() {
        return featureFlags != null && featureFlags.isVideoEnabled() && session.shouldContinue();
    }

    /**
     * True only when the session has stopped while the feedback manager still asks for a video.
     */
    final boolean isBlockedByFeedback() {
        return !session.shouldContinue() && feedbackManager != null && feedbackManager.isRequestingVideo();
    }

    final boolean isFeedbackShowing() {
        return feedbackManager != null && feedbackManager.isRequestingScreenshot();
    }

    final boolean isFeedbackPending() {
        return session.shouldContinue() && feedbackManager.isRequestingVideo();
    }

    /**
     * Fire-and-forget call with a plain handler; endTime is the time of this call, not when the
     * previous session actually ended.
     */
    private void sendEndSession(String previousSessionToken) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", previousSessionToken);
        params.put("endTime", String.valueOf(System.currentTimeMillis()));

        new EndpointClient(endpoint).endSession(params, new ResponseHandler());
    }

    /**
     * Any missing required field throws JSONException, which handleResponse catches and logs,
     * leaving the session unstarted.
     */
    private void handleSessionOk(JSONObject response) throws JSONException {
        final String token = response.getString("sessionToken");

        final String eventsEndpoint = response.getString( "endpointAddress" );
        // Persists the reply's options and endpoint, which loadCachedOptions reads on the next
        // start.
        sessionInfo = new PreferencesStore( appContext, response, endpoint );
        // The controller is started before its config is set and before installHooks asks it for a
        // timer.
        session.start(token, httpFactory, eventsEndpoint);

        loadFeatureFlags( sessionInfo.getOptions() );

        // Credentials are optional; when present the tester id and secret are saved for
        // getTesterId and later requests.
        if( response.has( "credentials" ) ) {
            JSONObject credentials = response.getJSONObject( "credentials" );
            int testerId = credentials.getInt( "testerId" );
            String secret = credentials.getString( "secret" );
            sessionInfo.saveCredentials( testerId, secret );
        }

        // The sender gets the new session and its HTTP client, then flushes events queued before
        // the reply arrived.
        eventSender.start( session );
        eventSender.setClient( session.getHttpClient() );
        eventSender.startUploader();
        session.addCloseHook( eventSender );
        eventSender.flush();
        new BackgroundUploader( appContext, sessionContext ).schedule();

        // handleAutoUpdate saved the version code before updating; a higher current code, for
        // example 42 against a saved 41, queues one AppUpdatedEvent.
        final Long lastVersionCode = PreferencesStore.readAutoUpdateVersion( appContext );
        if( lastVersionCode != null && AppInfo.getVersionCode(appContext) > lastVersionCode) {
            eventSender.addEvent( new AppUpdatedEvent() );
        }

        // Cleared after the check so the update is reported only once.
        PreferencesStore.clearAutoUpdateInfo( appContext );

        final String installationId = InstallationId.get( appContext );
        // The token saved by the previous start on this installation is consumed and ended on the
        // server; the current token is then saved so the next start ends this one.
        final String previousSessionToken = sessionInfo.consumePreviousSessionToken( installationId );
        if( previousSessionToken != null ) {
            sendEndSession( previousSessionToken );
        }

        sessionInfo.savePreviousSessionToken( session.getSessionToken(), installationId );

        if (response.has("sessionUrl")) {
            session.setSessionUrl( response.getString( "sessionUrl" ) );
        }

        // Without this field the controller keeps its existing timeout for the background checks.
        if( response.has( "backgroundTimeUntilStopSession" ) )
            session.setSessionTimeout( response.getInt( "backgroundTimeUntilStopSession" ) );

        eventQueue.onSessionStarted( appContext, response );

        // Runs after start so the controller can provide the timer that installHooks schedules on.
        installHooks();

        for( SessionStateListener listener : sessionListeners ) {
            listener.onSessionStarted( getSessionUrl() );
            listener.onNoAutoUpdateAvailable();
        }
    }

    /**
     * Shows the update dialog on the current activity, or on the previous one when none is in
     * front.
     */
    private void handleAutoUpdate(final JSONObject response) {
        autoUpdater.parse(response);
        Activity current = activityListener.getCurrentActivity();
        autoUpdater.showIfNeeded(current != null ? current : activityListener.getPreviousActivity(), false);

        // Saved so a later successful start can compare version codes and queue AppUpdatedEvent.
        PreferencesStore.saveAutoUpdateInfo(appContext, AppInfo.getVersionCode(appContext));

        for( SessionStateListener listener : sessionListeners )
            listener.onAutoUpdateAvailable(autoUpdater.getUpgradeUrl());
    }

    /**
     * Persists the new endpoint and any expiry date, then reads the endpoint back from the cache,
     * so that setEndpoint normalizes exactly the value that is stored, before starting again.
     */
    private void handleRedirect( final JSONObject response ) throws JSONException {
        // The endpoint field is required and throws when missing; the expiry is optional and saved
        // as null when absent.
        final String newEndpoint = response.getString(StringTable.REDIRECT_ENDPOINT);
        final String expiration = response.optString(StringTable.REDIRECT_EXPIRATION, null);
        saveCachedEndpoint(appContext, newEndpoint, expiration);

        setEndpoint( readCachedEndpoint( appContext, endpoint ) );

        // handleSessionFail set canStart to true just before calling here, so this new start is
        // not rejected by the parallel-start guard.
        startSession(appContext);
    }

    private void logWrongTokenError() {
        Log.e(TAG,
                "Failed to initialize LanviZa, "
                        + "this is probably the wrong SDK App Token. "
                        + "Please use the token from https://app.sdk-vendor.example/settings/#app-token and referer to the documentation for more information");
    }

    /**
     * Code 107 only logs and returns, without notifying listeners or touching canStart, which
     * onFinish still resets.
     */
    private void handleSessionFail(final JSONObject response) throws JSONException {
        final int code = response.getInt( "code" );
        if (code == 107){
            logWrongTokenError();
            return;
        }

        // Reset before the branches so the redirect path can start a new session right away.
        canStart = true;

        // notify listeners
        for( SessionStateListener listener : sessionListeners )
            listener.onSessionFailed();

        // Code 101 is handled as an available update, so only the other codes report that no
        // update is available.
        if (code != 101)
            for( SessionStateListener listener : sessionListeners )
                listener.onNoAutoUpdateAvailable();

        if (code == 101) {
            Log.d(TAG, "Build expired and this is non-production sdk");
            handleAutoUpdate(response);
        } else if (code == 122) {
            handleRedirect(response);
        } else {
            // For other codes no session starts, but the reply's options still update flags and
            // the feedback form, so shake feedback can work without a session.
            sessionInfo = new PreferencesStore( appContext, response, endpoint );

            loadFeatureFlags( sessionInfo.getOptions() );
            refreshFeedbackForm();

            logVerbose( "Start session fail (code: " + code + ")" );
        }
    }

    /**
     * Any exception thrown while parsing or handling the reply is caught below and logged;
     * canStart then depends on the handler's onFinish.
     */
    private void handleResponse(String result) {
        logVerbose("Received: " + result.length() + " characters");

        try {
            final JSONObject jResponse = new JSONObject( result );
            final String status = jResponse.getString( "status" );
            if( status == null ) {
                Log.e(TAG, "Couldn't parse status from response");
                return;
            }
            if( status.equals( "ok" ) )
                handleSessionOk( jResponse );
            else if( status.equals( "fail" ) )
                handleSessionFail( jResponse );
            else
                logVerbose( "Failed to start session with json response " + result );
        } catch( final Throwable throwable ) {
            logError( "Exception during session start", throwable );
        }
    }

    /**
     * Load feature flags from the session options string
     *
     * @param options Session option string received from the server
     */
    private void loadFeatureFlags( String options ) {
        // A null options string yields no entries; "a,b" yields the two entries "a" and "b".
        String[] optionArr = new String[0];
        if( options != null ) {
            optionArr = options.split( "," );
        }
        // The parser also reads sessionOptions, so local options take part in deciding the flags.
        featureFlags = new SettingsParser( sessionOptions ).parse( optionArr );
        // The same Settings object goes to the sender and to the controller, so both follow one
        // set of flags.
        eventSender.setSettings( featureFlags );
        this.session.setSessionConfig( featureFlags );
    }

    private void installHooks() {
        logVerbose("Installing hooks");
        // Do not start a new thread if session is not valid
        final Timer timer = session.getTimer();
        if( timer == null ) {
            logVerbose( "Can't install hooks, there is no valid session" );
            return;
        }

        // Crash output for this session goes to a path built from the files directory and the
        // session token.
        CrashHandler.setSessionPath( LogPaths.build( sessionContext.getFilesDirPath(), session.getSessionToken() ), session.getSessionToken() );

        if (featureFlags.isLogcatEnabled()) {
            LogReader reader;
            // The file reader is used when /dev/log/main exists; if it later fails, onReaderFailed
            // replaces it with a logcat reader.
            if( hasLogFileDevice() )
                reader = new FileLogReader(logListener);
            else
                reader = new LogcatReader(logListener);

            logReader = reader;
            logReader.start();

            // Registered as listener and close hook so the reader follows the controller's
            // lifecycle and stops with it.
            session.addListener(logReader);
            session.addCloseHook(logReader);
        }

        if( featureFlags.isNetworkStateEnabled() )
            metricsCollector.add(new NetworkStateTracker(eventSender) );

        if( featureFlags.isPerformanceEnabled() ) {
            performanceTracker = new PerformanceTracker(eventSender);
            metricsCollector.add( performanceTracker );
        }

        if( featureFlags.isActivityTrackingEnabled() )
            metricsCollector.add(new ActivityTracker(eventSender, systemServices.activityManager) );

        // Missing permission is recorded as a meta event instead of adding the tracker, so the
        // server can tell absent data from disabled data.
        if( featureFlags.isPhoneStateEnabled() ) {
            if( hasPermission( appContext, "android.permission.READ_PHONE_STATE" ) ) {
                metricsCollector.add(new PhoneStateTracker(eventSender, systemServices.telephonyManager) );
            } else
                eventSender.recordType( BackgroundEvent.META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE );
        }

        // Runs here because the flags were just reloaded from the server reply, which may change
        // shake feedback.
        refreshFeedbackForm();

        if( featureFlags.isWifiEnabled() ) {
            if( hasPermission( appContext, "android.permission.ACCESS_WIFI_STATE" ) )
                metricsCollector.add(new WifiStateTracker(eventSender, NetworkState.getInstance()) );
            else
                eventSender.recordType( BackgroundEvent.META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE );
        }

        if( featureFlags.isSessionTrackingEnabled() )
            metricsCollector.add(new SessionTracker(eventSender, sessionContext));

        // View and connectivity trackers are added whatever the flags say.
        metricsCollector.add(new ViewTracker(eventSender) );
        metricsCollector.add(new ConnectivityTracker(eventSender, systemServices.connectivityManager) );
        // The collector, touch scan, state watcher and polling tasks each run every 1000 ms
        // starting immediately, on the session's own timer.
        timer.schedule( metricsCollector, 0, 1000);
        timer.schedule( new TouchScanTask(session, eventSender, featureFlags, hiddenViews), 0, 1000 );
        final StateWatcherTask stateWatcher = new StateWatcherTask(eventSender);
        timer.schedule( stateWatcher, 0, 1000 );
        final PollingTask pollingTask = new PollingTask(eventSender);
        timer.schedule( pollingTask, 0, 1000 );
        session.addListener( stateWatcher );
        session.addCloseHook( stateWatcher );
        session.addListener( pollingTask );
        session.addCloseHook( pollingTask );

        // Runs every 60000 ms; like the tasks above it is also a listener and close hook of the
        // controller.
        final IdleTask idleTask = new IdleTask(eventSender);
        timer.schedule( idleTask, 0, 60*1000 );

        session.addListener(idleTask);
        session.addCloseHook(idleTask);

        // Pending crash data is uploaded once, 5000 ms after the hooks are installed, unless the
        // enableCrashReporter option is false.
        boolean enableCrashReporter = sessionOptions.getBoolean("enableCrashReporter", true);
        if (enableCrashReporter) {
            UploadTask uploadTask = new UploadTask(eventSender, sessionContext);
            timer.schedule(uploadTask, 5000);
        }

        if( featureFlags.isScreenshotsEnabled() ) {
            // Locks the controller so the scheduler swap cannot interleave with stopSession, which
            // clears screenshots under the same lock.
            synchronized( session ) {
                if( screenshots != null )
                    screenshots.stop();
                screenshots = new ScreenshotScheduler( eventSender, featureFlags, sessionContext, activityListener, new ScreenshotScheduler.ScreenshotListener() {
                    @Override
                    public void onNetworkLost() {
                        // Network loss and successful frames toggle the availability events
                        // through onDataUnavailable and onDataAvailable.
                        onDataUnavailable();
                    }

                    @Override
                    public void onCaptureTooSlow( long diff ) {
                        Log.d( TAG,  "Screenshot took " + diff + " Millis, ScreenshotTask is aborted!" );
                        // A capture that is too slow stops the scheduler for the rest of this
                        // session and records why.
                        screenshots.stop();
                        eventSender.recordType( BackgroundEvent.META_TYPE_SCREENSHOT_TASK_ABORTED );
                    }

                    @Override
                    public void onFrameSent(int size) {
                        if (performanceTracker != null) {
                            performanceTracker.record(0L, size);
                        }
                        onDataAvailable();
                    }
                });
                session.addCloseHook( screenshots );
                screenshots.setEncryptor(encryptor);
                // Hands over a task queued by setPendingTask before the scheduler existed, then
                // clears it so it runs only once.
                if( pendingCallback != null ) {
                    screenshots.runOnNextFrame( pendingCallback );
                    pendingCallback = null;
                }

                // Captures every 250 ms, at most four frames per second.
                timer.schedule( screenshots, 0, 250 );
            }
        }
        interactionTracker.registerReceivers(appContext, eventSender);
        interactionTracker.registerObservers(appContext, eventSender);

        // An existing overlay is shown again; otherwise a blinking dot appears only when
        // shouldRecord allows it.
        if( recordingOverlay != null )
            recordingOverlay.show();
        else if( shouldRecord() )
            recordingOverlay = ActivityHelper.showOverlay(activityListener.getCurrentActivity(), ActivityHelper.OverlayType.BLINKING_DOT, null);

        scheduleLengthTimer(timer);
    }

    private void scheduleLengthTimer(Timer timer) {
        // A session length of -1 means no limit; otherwise any old timer is cancelled before the
        // new one is scheduled on the session timer.
        if( featureFlags.getSessionLength() != -1 ) {
            if( lengthTimer != null )
                lengthTimer.cancel();
            lengthTimer = new SessionLengthTimer(eventSender, featureFlags, timer, sessionListeners, stopOnExpiry);
            lengthTimer.schedule();
        }
    }

    /**
     * A null context reports the permission as missing instead of throwing.
     */
    private boolean hasPermission(Context context, String permission) {
        if(context == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends an event only when availability flips: repeated callbacks while already available do
     * nothing, and the return to online also flushes queued events.
     */
    private void onDataAvailable() {
        if (!sessionContext.isSessionActive() || session.isNetworkAvailable()) {
            return;
        }
        session.setNetworkAvailable(true);
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("data", "true");
        eventSender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_NETWORK_AVAILABILITY, data));
        Log.d(TAG, "Data network is available again");
        eventSender.flush();
    }

    /**
     * Mirrors onDataAvailable: two losses in a row produce one event, and nothing is flushed while
     * offline.
     */
    private void onDataUnavailable() {
        if (!sessionContext.isSessionActive() || !session.isNetworkAvailable()) {
            return;
        }
        session.setNetworkAvailable(false);
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("data", "false");
        eventSender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_NETWORK_AVAILABILITY, data));
        Log.d(TAG, "Data network is unavailable");
    }

    /**
     * The token may be given again, but a different one after the first is rejected: starting with
     * token A and then attaching with token B throws InvalidParameterException.
     */
    private void checkArguments(Context context, String token) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (token == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (appToken != null && (token.equals(appToken) == false)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }
    }

    /**
     * Logs the specified string in verbose level.
     *
     * @param s string to log
     */
    static void logVerbose(String s) {
        Log.v(TAG, s);
    }

    private static void logError(String prefix, Throwable exception) {
        Log.e(TAG, prefix, exception);
    }

    /**
     * The presence of this device file decides between the file reader and the logcat reader.
     */
    private static boolean hasLogFileDevice() {
        return new File("/dev/log/main").exists();
    }

    private String normalizeUrl(String endpoint) {
        if (endpoint.contains("http://")) {
            endpoint = endpoint.replace("http", "https");
        } else if (!endpoint.contains("https")) {
            endpoint = "https://" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        if (!endpoint.contains("services")) {
            endpoint += "services/";
        }

        return endpoint;
    }

    @Override
    public void setEndpoint(String endpoint) {
        // Stores the normalized address and rebuilds the client, so later requests use it at once.
        this.endpoint = normalizeUrl(endpoint);
        apiClient = httpFactory.createClient(this.endpoint);
    }

    @Override
    public void start(Context context, String token) {
        start(context, token, (Map<String, String>) null);
    }

    @Override
    public void start(Context context, String token, Map<String, String> additionalOptions) {
        // Validates arguments before tryBegin; a null context or token throws instead of
        // returning.
        checkArguments(context, token);
        if (tryBegin(context, token, additionalOptions)) {
            startSession(context, null, false);
        }
    }

    @Override
    public void pause() {
        // The pause marker is recorded before suspending, while the session still counts as
        // active.
        if( sessionContext.isSessionActive() )
            eventSender.recordType( BackgroundEvent.META_TYPE_SESSION_RECORDING_PAUSED );
        paused = true;
        // The session is suspended and recording paused; checkSessionResume stays blocked until
        // resume clears paused.
        suspendSession();
        pauseRecording();
    }

    @Override
    public void resume() {
        paused = false;
        // Resuming may start a new session when the old one ended; the resume marker is sent only
        // if a session is active afterwards.
        checkSessionResume();
        if( sessionContext.isSessionActive() )
            eventSender.recordType( BackgroundEvent.META_TYPE_SESSION_RECORDING_RESUMED );
    }

    @Override
    public void stop() {
        if( sessionContext.isSessionActive() ) {
            // Recorded before stopSession, while the current controller still accepts it.
            eventSender.recordType( BackgroundEvent.META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY );
        }
        stopSession();
    }

    @Override
    public void setScreenName(String screenName) {
        // Kept for sessionContext.getCurrentScreen; the event is queued whether or not a session
        // is active.
        currentScreen = screenName;
        HashMap<String, Object> data = new HashMap<>(1);
        data.put("name", screenName);
        eventSender.addEvent(new BackgroundEvent(25, data));
    }

    /**
     * Set an identifier for current user.
     *
     * @param userId user identifier to set
     */
    @Override
    public void setUserId(String userId) {
        attributes.setUserId(userId);
    }

    @Override
    public boolean setAttribute(String name, String value) {
        return attributes.setAttribute(name, value);
    }

    @Override
    public void setCorrelationId(String id, Map<String, Object> attributes) {
        this.attributes.setCorrelationId(id, attributes);
    }

    /**
     * Returns the url of the current session.
     *
     * @return session url string
     */
    @Override
    public String getSessionUrl() {
        return sessionContext.getSessionUrl();
    }

    @Override
    public void logEntry(String tag, String message) {
        // Feeds the message through LogListener at level V, so the same filters and encryption
        // apply as to captured log lines; any exception is swallowed.
        try {
            logListener.onLogEvent( System.currentTimeMillis(), "V", tag, message);
        } catch(Throwable ignored) { }
    }

    /**
     * Send a custom exception to LanviZa servers.
     *
     * @param throwable exception to log/send
     */
    @Override
    public void recordException(Throwable throwable) {
        eventQueue.addException(throwable);
    }

    @Override
    public void addLogLine(String line) {
        eventQueue.addLogLine(line);
    }

    /**
     * Hide a view from video streaming by specifying it's tag name.
     *
     * @param tagName tag name of views to be hidden
     */
    @Override
    public void hideTag(String tagName) {
        hiddenViews.addTag(tagName);
    }

    /**
     * Hide a View object from video streaming.
     *
     * @param view view instance to mask
     */
    @Override
    public void hideView(View view) {
        // The scheduler is invalidated before the view is registered, so the next capture is taken
        // with the new mask.
        if (screenshots != null) {
            screenshots.invalidate();
        }
        hiddenViews.hide(view);
    }

    /**
     * Hide views with the specified id from streaming.
     *
     * @param id id of the views to hide
     */
    @Override
    public void hideId(Integer id) {
        if (screenshots != null) {
            screenshots.invalidate();
        }
        hiddenViews.addId(id);
    }

    @Override
    public void submitBitmap(Bitmap bitmap) {
        if( screenshots != null )
            screenshots.addBitmap( bitmap );
    }

    @Override
    public void setPendingTask( Runnable task ) {
        // Before installHooks creates a scheduler only one task is kept; a second call replaces
        // the first.
        if( screenshots != null )
            screenshots.runOnNextFrame( task );
        else
            pendingCallback = task;
    }

    @Override
    public void addAudioSample(AudioSample sample) {
        if(audioRecorder != null) {
            audioRecorder.addSample(sample);
        }
    }

    @Override
    public void recordNetworkEvent(URI url, String operation, int code, long startTimeInMillis, long endTimeInMillis, long sizeSent, long sizeReceived, String error) {
        // Events need an active session because their timestamp is relative to its start time.
        if (!sessionContext.isSessionActive()) {
            Log.d(TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }
        HashMap<String, Object> data = new HashMap<>(2);
        data.put("errorCode", "-1");
        data.put("errorMessage", error);
        data.put("host", url.getHost());
        data.put("method", operation);
        data.put("received", String.valueOf(sizeReceived));
        data.put("responseCode", String.valueOf(code));
        // Response time is the difference of the two times, for example 1500 - 1200 = 300 ms.
        data.put("responseTime", String.valueOf(endTimeInMillis - startTimeInMillis));
        data.put("sent", String.valueOf(sizeSent));
        data.put("url", url.toString());
        BackgroundEvent event = new BackgroundEvent(24, data);
        // The timestamp is seconds since session start, truncated: a start at 1,010,500 ms with
        // the session started at 1,000,000 ms gives 10.
        startTimeInMillis -= session.getStartTime();
        event.setTimestamp(startTimeInMillis / 1000);
        eventSender.addEvent(event);
    }

    @Override
    public void suspendFeedback() {
        // Pending reports are uploaded before the feedback manager is disabled.
        ReportUploader.uploadPending( sessionContext.getFilesDirPath(), apiClient );
        if (feedbackManager != null) {
            feedbackManager.setEnabled(false);
        }
    }

    public void resumeFeedback() {
        ReportUploader.uploadPending( sessionContext.getFilesDirPath(), apiClient );
        if (feedbackManager != null) {
            feedbackManager.setEnabled(true);
        }
    }

    /**
     * Prepares the feedback form for the given app token without starting a session.
     *
     * @param context           Context
     * @param token             LanviZa application token
     * @param enableRecording   value passed on to the feedback form
     */
    @Override
    public void start(Context context, String token, boolean enableRecording) {
        // Prepares feedback without starting a session: context, services and a single feedback
        // manager are set up, and empty flags are loaded if none exist.
        checkArguments(context, token);
        appToken = token;
        registerLifecycle(context);

        appContext = context.getApplicationContext();

        if (systemServices == null) {
            systemServices = new SystemServices(appContext);
        }

        if (feedbackManager == null) {
            feedbackManager = createFeedbackManager(appContext);
        }

        ReportUploader.uploadPending(sessionContext.getFilesDirPath(), apiClient);

        // Empty flags let feature checks work before any server reply has been received.
        if (featureFlags == null) {
            loadFeatureFlags("");
        }

        feedbackManager.setEnabled(enableRecording);
    }

    @Override
    public void init(Context context, String token) {
        checkArguments(context, token);
        appToken = token;
        registerLifecycle(context);

        // Minimal setup: token, lifecycle callbacks, context and services, plus an upload of
        // pending reports; no feedback manager or session is created.
        appContext = context.getApplicationContext();
        if (systemServices == null) {
            systemServices = new SystemServices(appContext);
        }

        ReportUploader.uploadPending(sessionContext.getFilesDirPath(), apiClient);
    }

    /**
     * Set options to customize the feedback form used by LanviZa.
     *
     * @param options FeedbackOptions object to use
     * @see com.lanviza.FeedbackOptions
     */
    @Override
    public void setFeedbackOptions(FeedbackOptions options) {
        // Stored so managers created later by createFeedbackManager receive the same options.
        feedbackOptions = options;
        if (feedbackManager != null) {
            feedbackManager.setOptions(feedbackOptions);
        }
    }

    /**
     * Set an interface used to verify your users.
     *
     * @param verifier FeedbackVerifier implementation
     */
    @Override
    public void setFeedbackVerifier(FeedbackVerifier verifier) {
        feedbackVerifier = verifier;
        if (feedbackManager != null) {
            feedbackManager.setVerifier(verifier);
        }
    }

    @Override
    public void addFile(File file) {
        eventQueue.addFile(file);
    }

    @Override
    public void addSessionListener(SessionStateListener listener) {
        // Duplicates, compared with equals, are ignored, so a listener is called once per event.
        if( sessionListeners.contains(listener) == false )
            sessionListeners.add( listener );
    }

    @Override
    public void setPublicKey(String publicKey) {
        // encryptor is set on every path below, including failure, so a second call is ignored
        // even when the first key was invalid.
        if( encryptor != null ) {
            logEntry( TAG, "Cannot setPublicKey twice. Request ignored." );
            Log.e( TAG, "Cannot setPublicKey twice. Request ignored." );
            return;
        }

        final RandomBytes randomBytes = new RandomBytes();
        // A fresh random 32-byte key and 16-byte IV per call; they reach the server only in
        // encrypted form through the key event.
        final byte[] aesKey = randomBytes.generate(32);
        final byte[] aesIv = randomBytes.generate(16);
        try {
            final PublicKeyEncryptor rsa = new PublicKeyEncryptor(publicKey);

            // Sends the encrypted AES key and iv once for each session
            keyRunnable = new Runnable() {
                private int lastHash = 0;

                @Override
                public void run() {
                    try {
                        // Sends when the start time is zero or the controller's hash differs from
                        // the last one sent; since stopSession replaces the controller, each new
                        // session gets the key once.
                        if( session.getStartTime() == 0 || lastHash != session.hashCode() ) {
                            lastHash = session.hashCode();
                            HashMap<String, Object> fields = new HashMap<>(4);
                            fields.put("type", BackgroundEvent.META_TYPE_AES_KEY);
                            fields.put("version", 1);
                            // Key and IV are Base64-encoded without line breaks, converted to
                            // UTF-8 bytes, and then encrypted with the public-key encryptor.
                            fields.put("aesKey", rsa.encrypt(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            fields.put("aesIv", rsa.encrypt(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));

                            eventSender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_META, fields));
                        }
                    } catch (Exception e) {
                        logEntry( TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation." );
                        Log.e( TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation." );
                        eventSender.addEvent(new MetaEvent(BackgroundEvent.META_TYPE_BAD_ENCRYPTION_KEY));
                        // A failure while sending falls back to the no-op encryptor, so later
                        // events go out unencrypted.
                        encryptor = new NoOpEncryptor();
                    }
                }
            };
            // The AES encryptor is assigned before the first run, so a failure to send the key
            // replaces it with a NoOpEncryptor.
            encryptor = new AesEncryptor(aesKey, aesIv, false);
            keyRunnable.run();

        } catch (Exception e) {
            logEntry( TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation." );
            Log.e( TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation." );
            eventSender.addEvent(new MetaEvent(BackgroundEvent.META_TYPE_BAD_ENCRYPTION_KEY));
            encryptor = new NoOpEncryptor();
        }
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier.setIdentifier( userIdentifier );
    }

    @Override
    public boolean hasCrashed(Context context) {
        return crashState.hasCrashed( context );
    }

    /**
     * These option methods only edit sessionOptions; changes take effect when the next
     * loadFeatureFlags or session request reads them.
     */
    @Override
    public void clearOptions() {
        sessionOptions.clear();
    }

    @Override
    public void resetOptions() {
        sessionOptions.reset();
    }

    @Override
    public void removeOption(String name) {
        sessionOptions.remove(name);
    }

    @Override
    public void addOption(String name) {
        sessionOptions.add(name);
    }

    @Override
    public void addOption(String name, String value, float probability) {
        sessionOptions.add(name, value, probability);
    }

    @Override
    public void clearAllOptions() {
        sessionOptions.clearAll();
    }

    @Override
    public void deleteOption(String name) {
        sessionOptions.delete(name);
    }

    @Override
    public void commitOptions() {
        sessionOptions.commit();
    }

    @Override
    public void setOptionRatio(float ratio) {
        sessionOptions.setRatio(ratio);
    }

    @Override
    public void refreshOptions() {
        sessionOptions.refresh();
    }

    @Override
    public void fetchDistributionStatus( Context context, String testerCode, DistributionStatusListener listener) {
        // With no context the listener still gets an answer, the all-false status.
        if( context == null ) {
            Log.e( TAG, "Context cannot be null" );
            listener.onDistributionStatus( distributionStatus );
            return;
        }

        appContext = context.getApplicationContext();
        // Unlike the other entry points, this replaces appContext and systemServices
        // unconditionally.
        systemServices = new SystemServices( appContext );

        // The cached endpoint is used only for this fetch; the endpoint and apiClient fields stay
        // unchanged.
        String endpoint = readCachedEndpoint( context, this.endpoint );
        EndpointClient endpointClient = httpFactory.createClient(endpoint);

        new DistributionFetcher(sessionContext, endpointClient).fetch(testerCode, listener);
    }

    @Override
    public void setLogEventFilter(LogEventFilter eventFilter) {
        this.logEventFilter = eventFilter;
    }

    @Override
    public void setUserName(String userName) {
        // An unchanged name sends nothing: calling with "x" twice queues one event. A null name is
        // never skipped, since the check needs a stored non-null name.
        if( this.userName != null && this.userName.equals( userName ) )
            return;

        this.userName = userName;

        HashMap<String, Object> data = new HashMap<>(2);
        data.put("name", userName);
        eventSender.addEvent(new BackgroundEvent(18, data));
    }

    @Override
    public void submitFeedback(String text) {
        final float timestamp;
        // Seconds since session start as a float: 12,500 ms gives 12.5; without an active session
        // the timestamp is 0.
        if( sessionContext.isSessionActive() )
            timestamp = ( ( System.currentTimeMillis() ) - sessionContext.getSessionController().getStartTime() ) / 1000F;
        else
            timestamp = 0;

        final RequestParams finalParams = new RequestParams(getSessionParams());
        finalParams.put("text", text);
        finalParams.put("timestamp", String.valueOf(timestamp));
        finalParams.put("sessionAttributes", attributes.toJson().toString());

        // A session token is needed to attach feedback to the session; otherwise it is sent
        // anonymously under the app token.
        final boolean sessionActive = sessionContext.isSessionActive() && sessionContext.getSessionController().getSessionToken() != null;
        if(sessionActive) {
            finalParams.put("sessionToken", sessionContext.getSessionController().getSessionToken());
            apiClient.addUserFeedback( finalParams, new NamedCallback("addUserFeedback") );
        } else {
            finalParams.put("token", appToken);
            apiClient.addAnonymousUserFeedback( finalParams, new NamedCallback("addAnonymousUserFeedback") );
        }
        ReportUploader.uploadPending(sessionContext.getFilesDirPath(), apiClient);
    }

    /**
     * Submits a text-only feedback to the server for the given app token.
     *
     * @param context  Application context
     * @param token    Application token
     * @param feedback Text-only feedback from user
     */
    @Override
    public void startAndSubmitFeedback(Context context, String token, String feedback) {
        // Sets up only token, context and services before submitting; no lifecycle callbacks are
        // registered.
        checkArguments(context, token);
        appToken = token;
        appContext = context.getApplicationContext();

        if (systemServices == null) {
            systemServices = new SystemServices(appContext);
        }

        submitFeedback(feedback);
    }

    @Override
    public void setLocation(Location loc) {
        // Ignored until startSession has built a location tracker and the flags enable location.
        if( featureFlags == null || locationTracker == null || !featureFlags.isLocationEnabled() )
            return;
        locationTracker.setLocation( loc );
        locationTracker.update();
    }

    @Override
    public void flush() {
        // An immediate capture is requested only while a session is active.
        if ( sessionContext.isSessionActive() ) {
            ScreenshotScheduler.captureNow( sessionContext, activityListener );
        }
    }

    @Override
    public void didCrash(final String message, final String stackTrace) {
        // Ensures a single report even if the fallback and a late frame both call the callback:
        // after a timeout the report goes without a frame, and the frame that arrives later is
        // dropped.
        final java.util.concurrent.atomic.AtomicBoolean reported = new java.util.concurrent.atomic.AtomicBoolean();
        final FrameCallback frameCallback = new FrameCallback() {
            @Override
            public void onFrame(CapturedFrame frame) {
                if (!reported.compareAndSet(false, true))
                    return;
                // Adds the crash fields to the session parameters before handing them to the
                // reporter with the session token.
                Map<String, String> crashData = getSessionParams();
                crashData.put("deviceData", sessionContext.getDeviceDataJson().toString());
                crashData.put("userId", sessionContext.getUserId());
                crashData.put("sessionAttributes", sessionContext.getUserDataJson().toString());
                crashData.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                crashData.put("message", message);
                crashData.put("stackTrace", stackTrace);
                crashReporter.sendReport(session.getSessionToken(), crashData);
                eventQueue.onCrash(appContext, frame);
            }
        };

        if (sessionContext.isSessionActive()) {
            // Queued events are sent before the report so the session data precedes the crash.
            eventSender.forceFlush();
            // The frame arrives on the main thread, whose looper a crash there has stopped: there
            // the report goes without a frame, elsewhere the frame is awaited before returning.
            if (featureFlags != null && featureFlags.isScreenshotsEnabled()
                    && android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                final java.util.concurrent.CountDownLatch framed = new java.util.concurrent.CountDownLatch(1);
                ScreenshotScheduler.captureNow(sessionContext, activityListener, new FrameCallback() {
                    @Override
                    public void onFrame(CapturedFrame frame) {
                        frameCallback.onFrame(frame);
                        framed.countDown();
                    }
                });
                try {
                    // the capture's own 3000 ms timeout runs on the main thread, which may be too late
                    if (framed.await(3000, java.util.concurrent.TimeUnit.MILLISECONDS))
                        return;
                } catch (InterruptedException ignored) { }
            }
        }
        // Reached when no session is active, screenshots are disabled, the crash is on the main
        // thread, the wait timed out, or it was interrupted.
        frameCallback.onFrame(null);
    }

    @Override
    public void didCrash(Thread thread, Throwable throwable) {
        // The message and the formatted stack trace of the throwable are passed to the string
        // variant.
        this.didCrash(throwable.getMessage(), StackTraceFormatter.format(throwable));
    }

    /**
     * Enables crash reporting without starting a session; pending reports are sent only when no
     * session token exists and no reporter was created yet.
     */
    @Override
    public void attach(Context context, String token) {
        checkArguments(context, token);
        appContext = context.getApplicationContext();

        appToken = token;

        if (session.getSessionToken() == null) {
            if (systemServices == null) {
                systemServices = new SystemServices(appContext);
            }
            if (crashReporter == null) {
                crashReporter = new CrashReporter(apiClient, sessionContext.getFilesDirPath());
                crashReporter.sendPendingReports();
            }
        }

        // The handler is installed in every case, with a path that has no session token.
        CrashHandler.install(this, LogPaths.build(sessionContext.getFilesDirPath(), null));
    }

    /**
     * Thin wrappers over the persisted endpoint, used by tryBegin, handleRedirect and
     * fetchDistributionStatus.
     */
    String readCachedEndpoint(Context context, String endpoint) {
        return PreferencesStore.getEndpoint(context, endpoint);
    }

    void saveCachedEndpoint(Context context, String endpoint, String expiration) {
        PreferencesStore.saveEndpoint(context, endpoint, expiration);
    }

    /** The user is done with the screenshot or recording overlay: the feedback form reopens. */
    void cancelPendingSession() {
        showFeedbackForm();
    }

    /**
     * Removes every overlay and forgets the recording overlay, so the next installHooks decides
     * afresh whether to show one.
     */
    void resetOverlay() {
        ActivityHelper.removeAll();
        recordingOverlay = null;
    }

    /**
     * The blinking-dot option defaults to false when it is not set.
     */
    boolean isOverlayEnabled() {
        return sessionOptions.getBoolean("blinking-dot", false);
    }

    void showFeedbackForm() {
        if (feedbackManager != null) {
            feedbackManager.requestFeedback(true);
        }
    }

    /**
     * activityListener is kept after unregistering, so a later registerLifecycle does not register
     * it again.
     */
    void unregisterLifecycle() {
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(
                    activityListener);
        }
    }

    void startSession(Context context) {
        startSession(context, null, false);
    }

    void startSession( final Context context, final String previousSessionUrl, final boolean flushMode ) {
        // Shares the guard with restartSession; a second call while a request is pending only
        // logs.
        if( !canStart ) {
            logVerbose( "Can't call more than 1 startSession in parallel" );
            return;
        }

        logVerbose("Using LanviZa server endpoint: " + endpoint);
        canStart = false;

        logVerbose( "Starting new session, " + this + ", previous session url = " + previousSessionUrl + ". " + "1.11.0" );

        // The controller's start time is reset before any event is queued for the new session.
        session.resetStartTime();
        userIdentifier.attach(eventSender);

        appContext = context.getApplicationContext();
        eventQueue.onSessionStarting(appContext);

        if( previousSessionUrl != null )
            eventSender.recordField( BackgroundEvent.META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND, "previousSessionUrl", previousSessionUrl );

        // The user name is set to the context's class name, queueing an event only when it differs
        // from the previous one.
        setUserName( context.getClass().getName() );

        // The enableCrashReporter option, default true, decides whether the crash handler is
        // installed or removed for this session.
        if (sessionOptions.getBoolean("enableCrashReporter", true)) {
            CrashHandler.install(this, LogPaths.build(sessionContext.getFilesDirPath(), null));
        } else {
            CrashHandler.uninstall();
        }
        // A new reporter per start sends reports left by earlier runs, and pending feedback
        // reports are uploaded too.
        crashReporter = new CrashReporter(apiClient, sessionContext.getFilesDirPath());
        crashReporter.sendPendingReports();
        ReportUploader.uploadPending(sessionContext.getFilesDirPath(), apiClient);

        audioRecorder = new AudioRecorder(sessionContext);

        // Services are rebuilt each start and the network state singleton is initialized before
        // trackers query it.
        systemServices = new SystemServices(appContext);
        NetworkState.init(systemServices.connectivityManager, systemServices.wifiManager);
        // A new collector per session, registered as listener and close hook of the current
        // controller; installHooks adds trackers to it later.
        metricsCollector = new MetricsCollector();
        session.addListener(metricsCollector);
        session.addCloseHook(metricsCollector);
        locationTracker = new LocationTracker(eventSender, systemServices.locationManager);
        eventSender.setDirectory(sessionContext.getFilesDirPath());

        // Cached options from the last reply load flags before the request returns, so feedback
        // and other features work at once.
        final String cachedOptions = loadCachedOptions(appContext);
        if( cachedOptions != null )
            Log.d( TAG, "Cached options was found '" + cachedOptions + "'" );

        loadFeatureFlags( cachedOptions );
        refreshFeedbackForm();

        // Always rebuilt here, which is why getSessionParams returns values from the latest start.
        sessionParams = RequestBuilder.create(appContext, appToken, sessionContext,
                systemServices != null ? systemServices.packageManager : null,
                hiddenViews.getHiddenTags(),
                sdkVersion);

        // The key event is queued before the request so it belongs to the starting session.
        if (keyRunnable != null) {
            keyRunnable.run();
        }

        final boolean lastSessionCrashed = crashState.hasCrashed( appContext );
        final long crashTime = crashState.getCrashTime( appContext );
        apiClient.startSession(
                sessionParams.buildSessionRequest(sessionOptions, session, attributes, lastSessionCrashed, crashTime, encryptor, false, flushMode),
                createHttpCallback()
        );
    }

    /**
     * Filter pipeline for every log line: hidden-view ids are intercepted first, then the built-in
     * filter, the user filter and the start-time check decide whether the line becomes an event.
     */
    class LogListener implements LogSink {
        IntervalTracker intervalTracker = new IntervalTracker();
        LogFilter filter = new LogFilter();

        @Override
        public void onLogEvent(long timestamp, String level, String tag, String message) {
            try {
                // Log lines with this tag carry the id of a view to hide
                if (SECURE_VIEW_ID_TAG.equals(tag)) {
                    // A non-numeric message throws here and is swallowed by the catch below, so
                    // the line is dropped.
                    final Integer targetId = Integer.valueOf(message);
                    hiddenViews.addId(targetId);
                    return;
                }

                if (!filter.accept(level, tag, message)) {
                    return;
                }
                final LogEventFilter logEventFilter = SessionController2.this.logEventFilter;
                if (logEventFilter != null && !logEventFilter.accept(level, tag, message)) {
                    return;
                }

                // While a session is active, lines older than its start belong to an earlier
                // period and are dropped.
                if (timestamp < sessionContext.getStartTime() && sessionContext.isSessionActive())
                    return;

                // Without an active session a reference of 0 is passed to the interval tracker
                // instead of the line's timestamp.
                final long reference = sessionContext.isSessionActive()
                        ? timestamp
                        : 0;
                final double seconds = this.intervalTracker.nextInterval(reference, sessionContext.getStartTime());

                // Any set encryptor is used, including the no-op fallback from setPublicKey; only
                // with no encryptor at all is plain text sent.
                if (SessionController2.this.encryptor != null) {
                    eventSender.addEvent(new EncryptedLogEvent(seconds, level, tag, SessionController2.this.encryptor.encryptToString(message.getBytes("UTF-8"))));
                } else {
                    eventSender.addEvent(new TaggedLogEvent(seconds, level, tag, message));
                }
            } catch (Throwable ignored) { }
        }

        @Override
        public void onReaderFailed() {
            // Locks the current controller so the reader swap cannot interleave with stopSession.
            synchronized (session) {
                if (SessionController2.this.logReader instanceof FileLogReader) {
                    if (session == null) {
                        logVerbose("Don't start LogcatReader, there is no session!");
                        return;
                    }
                    logVerbose("LogFileReader fail, start LogcatReader");

                    // The failed file reader is stopped and unhooked before the logcat reader
                    // takes its place as listener and close hook.
                    SessionController2.this.logReader.stop();
                    session.removeListener(SessionController2.this.logReader);
                    session.removeCloseHook(SessionController2.this.logReader);

                    SessionController2.this.logReader = new LogcatReader(this);
                    SessionController2.this.logReader.start();

                    session.addListener(SessionController2.this.logReader);
                    session.addCloseHook(SessionController2.this.logReader);

                    logVerbose("Started a new log reader " + logReader);
                } else {
                    // When the logcat reader fails there is no further fallback, so the missing
                    // log source is recorded and flushed right away.
                    eventSender.recordType( BackgroundEvent.META_TYPE_LOG_FILE_MISSING );
                    eventSender.flush();
                }
            }
        }

    }

    boolean canStartSession() {
        return canStart;
    }

    void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    boolean hasActiveSession() {
        return session.shouldContinue();
    }

    SessionController getSession() {
        return session;
    }

    EndpointClient getApiClient() {
        return apiClient;
    }

    LogSink getLogListener() {
        return logListener;
    }

    MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    UserData getAttributes() {
        return this.attributes;
    }

    PreferencesStore getSessionInfo() {
        return sessionInfo;
    }

    FeedbackManager getFeedbackForm() {
        return feedbackManager;
    }

    EventQueue getEventQueue() {
        return eventQueue;
    }

    ActivityLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * Unlike setHttpFactory, the current apiClient is kept, so only clients created later use the
     * new factory.
     */
    void setHttpFactoryOnly(HttpClientFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    /**
     * Rebuilds apiClient at once so the next request goes through the new factory.
     */
    void setHttpFactory(HttpClientFactory httpFactory) {
        this.httpFactory = httpFactory;
        apiClient = this.httpFactory.createClient(this.endpoint);
    }

}
